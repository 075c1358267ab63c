/*
 * Drives the game's start under Robolectric as a chain of static steps, each building on the one
 * before. launch sets up AppBaseActivity from the package's launcher intent, openCompliance has
 * KmsHelper start the compliance screen and sets it up, passCompliance answers the compliance
 * view, and start adds initPlugin. idle drains the main looper after each step that posts work, so
 * later assertions see its effects. Tests that must change configuration between steps call the
 * steps one by one instead of start.
 */
package com.belsalix.gameclientlib3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rentatro.kms.compliance.ComplianceActivity;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.compliance.module.ComplianceReactJavaModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's start, in the order the game runs it: Android launches the manifest's launcher
 * activity, the game asks for compliance, the compliance view passes, then the game starts the
 * plug-ins through the engine.
 */
public final class GameStart {

    private GameStart() {
    }

    public static AppBaseActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent is used, so the activity receives the same intent a
        // device launch would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(AppBaseActivity.class, launch).setup().get();
    }

    /** KmsHelper.initCompliance: the compliance screen is started and shown. */
    public static ComplianceActivity openCompliance() {
        KmsHelper.initCompliance();
        // Drain the looper first, so any start that initCompliance posted has happened before the
        // started activity is read.
        idle();
        // getNextStartedActivity consumes the intent, so the next caller sees the following start,
        // not this one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComplianceActivity.class.getName(), next.getComponent().getClassName());
        ComplianceActivity screen = Robolectric.buildActivity(ComplianceActivity.class, next).setup().get();
        idle();
        return screen;
    }

    /** The compliance screen, and the view's init and pass answers. */
    public static ComplianceReactJavaModule passCompliance() {
        openCompliance();
        ComplianceReactJavaModule view = complianceView();
        view.onViewInitSuccess(true);
        view.preLaunchSuccessed();
        idle();
        return view;
    }

    public static ComplianceReactJavaModule complianceView() {
        // Read through the compliance service's current React context, so it is called after the
        // screen is set up, as passCompliance does.
        return ComplianceService.getInstance().getCurrentReactContext()
                .getNativeModule(ComplianceReactJavaModule.class);
    }

    /** The whole start: launch, compliance pass, plug-ins. */
    public static AppBaseActivity start() {
        AppBaseActivity game = launch();
        passCompliance();
        game.initPlugin();
        idle();
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
