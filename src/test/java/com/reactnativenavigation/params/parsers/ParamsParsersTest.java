/*
 * Parses Bundles into toast, progress HUD and progress dialog params with three parsers. It checks
 * both the given values and the defaults used when a key, the style bundle or the whole bundle is
 * absent.
 */
package com.reactnativenavigation.params.parsers;

import android.os.Bundle;

import com.reactnativenavigation.params.ProgressDlgParams;
import com.reactnativenavigation.params.ProgressHUDParams;
import com.reactnativenavigation.params.ToastParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParamsParsersTest
{
  @Test public void bundlesTurnIntoParams()
  {
    Bundle insets = new Bundle();
    // Insets are keyed by index as a string, so key "2" fills marginInsets[2].
    insets.putDouble("2", 8.5);
    Bundle toast = new Bundle();
    toast.putInt("position", 3);
    toast.putString("text", "已保存");
    toast.putBundle("marginInsets", insets);
    ToastParams toastParams = new ToastParamsParser().parse(toast);
    assertEquals(ToastParams.Position.fromInt(3), toastParams.position);
    assertEquals("已保存", toastParams.text);
    // No fontSize was given, yet a toast bundle yields 14, while a null bundle below yields 0.
    assertEquals(14f, toastParams.fontSize, 0f);
    assertEquals(8.5f, toastParams.marginInsets[2], 0f);

    Bundle style = new Bundle();
    style.putInt("position", 7);
    style.putInt("interactionType", 2);
    Bundle hud = new Bundle();
    hud.putInt("tag", 9);
    hud.putBundle("style", style);
    ProgressHUDParams hudParams = new ProgressHUDParamsParser().parse(hud);
    assertEquals(9, hudParams.tag);
    // Inside the style bundle, position 7 parses as BottomCenter and interactionType 2 as
    // BlockNoTouches. Since the style has no model, the model becomes indicator.
    assertEquals(ProgressHUDParams.Position.BottomCenter, hudParams.position);
    assertEquals("indicator", hudParams.model);
    assertEquals(ProgressHUDParams.InteractionType.BlockNoTouches, hudParams.interactionType);

    Bundle dlg = new Bundle();
    dlg.putString("text", "下载中");
    dlg.putInt("max", 100);
    dlg.putInt("current", 40);
    ProgressDlgParams dlgParams = new ProgressDlgParamsParser().parse(dlg);
    assertEquals("下载中", dlgParams.text);
    assertEquals(40, dlgParams.current);
  }

  @Test public void missingStyleOrParamsGiveTheDefaults()
  {
    Bundle hud = new Bundle();
    hud.putInt("tag", 4);
    ProgressHUDParams noStyle = new ProgressHUDParamsParser().parse(hud);
    assertEquals(4, noStyle.tag);
    // Without a style bundle, the model is none, the font size is 0 and the position is Center.
    assertEquals("none", noStyle.model);
    assertEquals(0f, noStyle.fontSize, 0f);
    assertEquals(ProgressHUDParams.Position.Center, noStyle.position);
    // A null bundle still gives params, with tag 0.
    assertEquals(0, new ProgressHUDParamsParser().parse(null).tag);

    ToastParams toast = new ToastParamsParser().parse(null);
    assertNull(toast.text);
    assertEquals(0f, toast.fontSize, 0f);
  }
}
