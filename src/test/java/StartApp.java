/*
 * Runs the app once end to end under Robolectric and reports what a user would see. AppRun.start
 * brings up the stub server and MainActivity, and the test waits until the start page's WebView
 * has received content. It then prints the held event data, the action bar title, the decoded page
 * and every visible text, and renders the decor view into a PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrinex.saxonyswiss.AppRun;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.model.CTMajorEventHolder;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start example: `mvn -B test -Dtest=StartApp`. Starts the stub server, launches MainActivity
 * under Robolectric (the host) with native graphics, runs the major-event service it started,
 * prints the action bar title and the texts on screen, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@After
	public void stopServer() {
		// Runs after the test whether it passed or failed.
		StubServer.stop();
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = AppRun.start().get();
		final WebView web = AppRun.first(activity.findViewById(android.R.id.content), WebView.class);
		// The page data arrives only after an asynchronous answer, so the main looper is idled
		// until the WebView has some.
		AppRun.until("the start info is loaded", () -> shadowOf(web).getLastLoadData() != null);

		System.out.println("Event data: " + CTMajorEventHolder.getInstance().getMajorEvent(activity));
		System.out.println("Title: " + activity.getSupportActionBar().getTitle() + " - "
				+ activity.getSupportActionBar().getSubtitle());
		// The loaded data is decoded from base64 with default flags and printed as UTF-8 text.
		System.out.println("Page: " + new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, 0), "UTF-8"));
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// The bitmap takes the size the decor view got from the layout done by setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// Only shown TextViews with non-empty text are printed.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		// Recursing through every child prints texts in depth-first view-tree order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
