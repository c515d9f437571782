/*
 * Callback interface with one method that receives a support-library Fragment.
 */
package com.belrinex.saxonyswiss.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentRemoveListener
{
  void onStartRemoveFragment( Fragment f );
}
