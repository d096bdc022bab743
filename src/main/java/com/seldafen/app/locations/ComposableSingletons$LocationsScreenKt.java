/*
 * Holds four composable content blocks for the locations screen: the search placeholder, the
 * unsigned-catalog error headline, the retry button label and the list's bottom spacer. Each is
 * built once into a static field through composableLambdaInstance with a fixed integer key, and is
 * reached through INSTANCE and its getter, so every composition gets the same lambda object. None
 * of them reads outside state: the only inputs are string resources, a fixed reason code and the
 * current MaterialTheme. Each body follows the same order: a source marker, a skip check, optional
 * trace start, the UI call, then the matching trace end.
 */
package com.seldafen.app.locations;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Dp;

import com.seldafen.app.R;
import com.seldafen.app.connect.ReasonCopy;
import com.seldafen.core.wire.ReasonCode;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$LocationsScreenKt {
  /**
   * The getters are instance methods, so callers go through this one shared instance.
   */
  public static final ComposableSingletons$LocationsScreenKt INSTANCE = new ComposableSingletons$LocationsScreenKt();

  // Search field placeholder text.
  private static Function2<Composer, Integer, Unit> lambda$919763434 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(919763434, false, new Function2<Composer, Integer, Unit>() {
    public final Unit invoke(Composer $composer, Integer $changed) {
      int $dirty = $changed;
      // Passed to the composer unchanged for tooling; the string is not read anywhere else here.
      ComposerKt.sourceInformation($composer, "C150@7285L53,150@7280L59:LocationsScreen.kt#v5lcod");
      // When the low two bits of $changed equal 2, the composer may skip the body and keep its
      // earlier output; the $dirty & 1 argument is passed along so it can still decide to run.
      if ($composer.shouldExecute(($dirty & 3) != 2, $dirty & 1)) {
        if (ComposerKt.isTraceInProgress()) {
          // Each traceEventStart is paired with a traceEventEnd under the same isTraceInProgress
          // check, so traces stay balanced whether or not tracing is on.
          ComposerKt.traceEventStart(919763434, $dirty, -1, "com.seldafen.app.locations.ComposableSingletons$LocationsScreenKt.lambda$919763434.<anonymous> (LocationsScreen.kt:150)");
        }
        String str = StringResources_androidKt.stringResource(R.string.locations_search_placeholder, $composer, 0);
        // The final mask 262142 (0x3FFFE) sets bits 1 to 17 and leaves bit 0 clear, so only the
        // text argument is supplied and the other 17 parameters take their defaults.
        TextKt.Text_Nvy7gAk(str, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 262142);
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd();
        }
      } else {
        // Skipping leaves the text emitted by the last run in place.
        $composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
    }
  });

  // Unsigned-catalog error headline.
  private static Function2<Composer, Integer, Unit> lambda$_892819112 = (Function2<Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(-892819112, false, new Function2<Composer, Integer, Unit>() {
    public final Unit invoke(Composer $composer, Integer $changed) {
      int $dirty = $changed;
      ComposerKt.sourceInformation($composer, "C185@9166L10,186@9223L11,181@8867L473:LocationsScreen.kt#v5lcod");
      if ($composer.shouldExecute(($dirty & 3) != 2, $dirty & 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-892819112, $dirty, -1, "com.seldafen.app.locations.ComposableSingletons$LocationsScreenKt.lambda$-892819112.<anonymous> (LocationsScreen.kt:181)");
        }
        // The headline comes from ReasonCopy for CP_CATALOG_UNSIGNED rather than from a string
        // resource, so it shares its wording with other places that show that reason.
        String headline = ReasonCopy.INSTANCE.of(ReasonCode.CP_CATALOG_UNSIGNED).getHeadline();
        // Typography and color are read from MaterialTheme during composition, so the headline
        // follows theme changes.
        TextStyle textStyle = MaterialTheme.INSTANCE.getTypography($composer, MaterialTheme.$stable).getBodyMedium();
        long color = MaterialTheme.INSTANCE.getColorScheme($composer, MaterialTheme.$stable).getOnErrorContainer_0d7_KjU();
        // Mask 131064 (0x1FFF8) leaves bits 0, 1, 2 and 17 clear, so text, the 12 by 8 dp padding
        // modifier, the error-container color and the body-medium style are supplied; the rest
        // default.
        TextKt.Text_Nvy7gAk(headline, PaddingKt.padding_VpY3zN4((Modifier) Modifier.Companion_3, Dp.constructor_impl(12), Dp.constructor_impl(8)), color, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, textStyle, $composer, 48, 0, 131064);
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd();
        }
      } else {
        $composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
    }
  });

  // Retry button label.
  private static Function3<RowScope, Composer, Integer, Unit> lambda$_1926813378 = (Function3<RowScope, Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(-1926813378, false, new Function3<RowScope, Composer, Integer, Unit>() {
    public final Unit invoke(RowScope $this$OutlinedButton, Composer $composer, Integer $changed) {
      int $dirty = $changed;
      ComposerKt.sourceInformation($composer, "C214@10369L40,214@10364L46:LocationsScreen.kt#v5lcod");
      // Mask 17 and value 16 test bits 0 and 4 rather than the low pair, since this block also
      // takes a RowScope receiver.
      if ($composer.shouldExecute(($dirty & 17) != 16, $dirty & 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-1926813378, $dirty, -1, "com.seldafen.app.locations.ComposableSingletons$LocationsScreenKt.lambda$-1926813378.<anonymous> (LocationsScreen.kt:214)");
        }
        // The label resolves per composition, so it follows the current app language.
        String str = StringResources_androidKt.stringResource(R.string.locations_retry, $composer, 0);
        TextKt.Text_Nvy7gAk(str, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 0, 0, 262142);
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd();
        }
      } else {
        $composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
    }
  });

  // Bottom spacer of the location list.
  private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$765242965 = (Function3<LazyItemScope, Composer, Integer, Unit>) ComposableLambdaKt.composableLambdaInstance(765242965, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
    public final Unit invoke(LazyItemScope $this$item, Composer $composer, Integer $changed) {
      int $dirty = $changed;
      ComposerKt.sourceInformation($composer, "C291@13786L30:LocationsScreen.kt#v5lcod");
      if ($composer.shouldExecute(($dirty & 17) != 16, $dirty & 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(765242965, $dirty, -1, "com.seldafen.app.locations.ComposableSingletons$LocationsScreenKt.lambda$765242965.<anonymous> (LocationsScreen.kt:291)");
        }
        // Leaves 16 dp of empty space after the last list item.
        SpacerKt.Spacer(SizeKt.height_3ABfNKs((Modifier) Modifier.Companion_3, Dp.constructor_impl(16)), $composer, 6);
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd();
        }
      } else {
        $composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
    }
  });

  /**
   * Callers pass these instances as content for the placeholder, error, button and list-item
   * slots.
   */
  public final Function2<Composer, Integer, Unit> getLambda$919763434$app() {
    return lambda$919763434;
  }

  public final Function2<Composer, Integer, Unit> getLambda$_892819112$app() {
    return lambda$_892819112;
  }

  public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1926813378$app() {
    return lambda$_1926813378;
  }

  public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$765242965$app() {
    return lambda$765242965;
  }
}
