/*
 * Callback interface with two no-argument methods, one for yes and one for no.
 */
package com.belrinex.saxonyswiss.interfaces;

public interface SendMyContactDataListener
{
  void onSendContactDataYes();

  void onSendContactDataNo();
}
