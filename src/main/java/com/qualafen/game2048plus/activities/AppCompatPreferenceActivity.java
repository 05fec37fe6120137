/*
 * Gives a framework PreferenceActivity the AppCompat action bar and widget styling by routing
 * content, menu, title and lifecycle calls to one lazily created AppCompatDelegate. Creation calls
 * reach the delegate before the superclass and teardown calls reach it after, and every
 * content-view overload goes through the delegate so the layout ends up inside its decor.
 */
package com.qualafen.game2048plus.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public class AppCompatPreferenceActivity extends PreferenceActivity
{
  /**
   * Created on first use by getAppCompatDelegate and kept for the activity's lifetime; read it
   * only through that getter, since the field may still be null.
   */
  private AppCompatDelegate delegate;

  public ActionBar getActionBarCompat()
  {
    return getAppCompatDelegate().getSupportActionBar();
  }

  public void addContentView(View view, ViewGroup.LayoutParams params)
  {
    getAppCompatDelegate().addContentView(view, params);
  }

  public AppCompatDelegate getAppCompatDelegate()
  {
    if (this.delegate == null)
      this.delegate = AppCompatDelegate.create(this, null);
    return this.delegate;
  }

  public MenuInflater getMenuInflater()
  {
    return getAppCompatDelegate().getMenuInflater();
  }

  public void invalidateOptionsMenu()
  {
    getAppCompatDelegate().invalidateOptionsMenu();
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    getAppCompatDelegate().onConfigurationChanged(newConfig);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    // The view factory has to be installed before anything is inflated, so both delegate calls run
    // ahead of super.onCreate, which a subclass follows with setContentView.
    getAppCompatDelegate().installViewFactory();
    getAppCompatDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    getAppCompatDelegate().onDestroy();
  }

  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    getAppCompatDelegate().onPostCreate(savedInstanceState);
  }

  protected void onPostResume()
  {
    super.onPostResume();
    getAppCompatDelegate().onPostResume();
  }

  protected void onStop()
  {
    super.onStop();
    getAppCompatDelegate().onStop();
  }

  /**
   * Mirrors framework title changes onto the delegate's action bar; the colour argument is not
   * passed on.
   */
  protected void onTitleChanged(CharSequence title, int color)
  {
    super.onTitleChanged(title, color);
    getAppCompatDelegate().setTitle(title);
  }

  public void setContentView(@LayoutRes int layoutResID)
  {
    getAppCompatDelegate().setContentView(layoutResID);
  }

  public void setContentView(View view)
  {
    getAppCompatDelegate().setContentView(view);
  }

  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    getAppCompatDelegate().setContentView(view, params);
  }
}
