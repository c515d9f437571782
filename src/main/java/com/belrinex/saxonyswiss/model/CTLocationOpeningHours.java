/*
 * Three-valued enum of NOTHING, OPEN or CLOSED, with no fields or behaviour.
 */
package com.belrinex.saxonyswiss.model;

public enum CTLocationOpeningHours
{
  NOTHING,
  OPEN,
  CLOSED
}
