package com.selnolia.example;

/**
 * The example's actor: the signed-in employee, whose role is his principal.
 */
public class Employee {

  private final String m_login;
  private final String m_role;

  public Employee(String login, String role) {
    m_login = login;
    m_role = role;
  }

  public String getLogin() {
    return m_login;
  }

  public String getRole() {
    return m_role;
  }

  public String toString() {
    return m_login + "(" + m_role + ")";
  }
}
