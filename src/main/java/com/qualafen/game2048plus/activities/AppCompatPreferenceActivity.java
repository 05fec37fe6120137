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

/**
 * Lets a PreferenceActivity use the AppCompat action bar, menus and views. It routes content and
 * lifecycle calls through a single AppCompatDelegate.
 */
public class AppCompatPreferenceActivity extends PreferenceActivity
{
  private AppCompatDelegate delegate;

  public ActionBar getActionBarCompat()
  {
    return getAppCompatDelegate().getSupportActionBar();
  }

  public void addContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    getAppCompatDelegate().addContentView(paramView, paramLayoutParams);
  }

  /**
   * The delegate is created lazily, so any method here may be its first caller. Later calls return
   * the same delegate.
   */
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

  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    getAppCompatDelegate().onConfigurationChanged(paramConfiguration);
  }

  /**
   * The view factory has to be installed before super.onCreate, so views inflated during creation
   * get their AppCompat versions.
   */
  protected void onCreate(Bundle paramBundle)
  {
    getAppCompatDelegate().installViewFactory();
    getAppCompatDelegate().onCreate(paramBundle);
    super.onCreate(paramBundle);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    getAppCompatDelegate().onDestroy();
  }

  protected void onPostCreate(Bundle paramBundle)
  {
    super.onPostCreate(paramBundle);
    getAppCompatDelegate().onPostCreate(paramBundle);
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
   * Keeps the AppCompat action bar title in step with the activity title.
   */
  protected void onTitleChanged(CharSequence paramCharSequence, int paramInt)
  {
    super.onTitleChanged(paramCharSequence, paramInt);
    getAppCompatDelegate().setTitle(paramCharSequence);
  }

  public void setContentView(@LayoutRes int paramInt)
  {
    getAppCompatDelegate().setContentView(paramInt);
  }

  public void setContentView(View paramView)
  {
    getAppCompatDelegate().setContentView(paramView);
  }

  public void setContentView(View paramView, ViewGroup.LayoutParams paramLayoutParams)
  {
    getAppCompatDelegate().setContentView(paramView, paramLayoutParams);
  }
}
