/*
 * Builds, once per instance, the list of ReactPackage objects for the compliance view. getPackages
 * returns that same list and not a copy, so changes a caller makes are seen by every later caller.
 */
package com.facebook.react;

import android.app.Activity;

import com.rentatro.kms.compliance.module.ComplianceReactPackage;

import java.util.ArrayList;

/**
 * The packages handed to the compliance view: the one that exposes ComplianceReactJavaModule.
 */
public class CompliancePackageList {

  private final ArrayList<ReactPackage> packages = new ArrayList<>();

  public CompliancePackageList(Activity activity) {
    packages.add(new ComplianceReactPackage());
  }

  public ArrayList<ReactPackage> getPackages() {
    return packages;
  }
}
