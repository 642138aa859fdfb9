package mie_u.mach.robot.deflection;

import static mie_u.mach.robot.deflection.MainActivityTest.board;
import static mie_u.mach.robot.deflection.MainActivityTest.call;
import static mie_u.mach.robot.deflection.MainActivityTest.createSurface;
import static mie_u.mach.robot.deflection.MainActivityTest.destroySurface;
import static mie_u.mach.robot.deflection.MainActivityTest.field;
import static mie_u.mach.robot.deflection.MainActivityTest.launch;
import static mie_u.mach.robot.deflection.MainActivityTest.lay;
import static mie_u.mach.robot.deflection.MainActivityTest.sizeSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The board: placing reflectors, the ball's rules, the limits, drawing and sounds. */
@RunWith(RobolectricTestRunner.class)
public class SimpleSurfaceViewTest {
  static final int CH_TARGET = 1;
  static final int CH_SLASH = 2;

  static boolean played(SimpleSurfaceView view, int resId) throws Exception {
    return shadowOf((SoundPool) field(view, "soundPool")).wasResourcePlayed(resId);
  }

  @Test
  public void soundsPlayAfterTheSurfaceIsCreatedAgain() throws Exception {
    SimpleSurfaceView view = board(launch());
    createSurface(view, 480, 672);
    destroySurface(view);
    lay(view, 10, 10, 0, 1).getIntArray("field10")[11] = CH_TARGET;
    createSurface(view, 480, 672);
    long until = System.currentTimeMillis() + 5000;
    while (!played(view, R.raw.po) && System.currentTimeMillis() < until) {
      Thread.sleep(10);
    }
    assertEquals(4, view.target);
    assertTrue(played(view, R.raw.po));
    destroySurface(view);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void framesShowBallAndReflectorsAndLeaveTheCanvasAsFound() throws Exception {
    SimpleSurfaceView view = board(launch());
    lay(view, 3, 4, 0, 1).getIntArray("field6")[7] = CH_SLASH;
    Field holder = SimpleSurfaceView.class.getDeclaredField("surfaceHolder");
    holder.setAccessible(true);
    for (boolean portrait : new boolean[] { true, false }) {
      Bitmap bitmap = Bitmap.createBitmap(portrait ? 480 : 672, portrait ? 672 : 480,
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      holder.set(view, Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] { SurfaceHolder.class },
          (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null));
      sizeSurface(view, bitmap.getWidth(), bitmap.getHeight());
      call(view, "draw");
      assertEquals(1, canvas.getSaveCount());
      // Blocks are 24 pixels; landscape shows field (x, y) at block (y - 1, 20 - x).
      int ball = bitmap.getPixel(portrait ? 60 : 84, portrait ? 84 : 420);
      assertEquals(255, Color.alpha(ball));
      assertTrue(Color.red(ball) > Color.blue(ball));
      assertEquals(0, Color.alpha(bitmap.getPixel(300, 300)));
      // "/" runs from bottom left to top right; turned -90 degrees it runs from top left.
      int slashEnd = bitmap.getPixel(portrait ? 122 : 146, portrait ? 165 : 338);
      int otherCorner = bitmap.getPixel(portrait ? 122 : 146, portrait ? 146 : 357);
      assertTrue(Color.blue(slashEnd) > 150 && Color.alpha(slashEnd) == 255);
      assertEquals(0, Color.alpha(otherCorner));
    }
  }
}
