/*
 * Plain holder of two public string bounds, from and to, both initially null.
 */
package com.belrinex.saxonyswiss.model;

public class CTLocationOpeningTimeframe
{
  public String from = null;
  public String to = null;
}
