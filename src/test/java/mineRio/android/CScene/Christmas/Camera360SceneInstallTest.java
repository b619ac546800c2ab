/*
 * Robolectric tests that drive the scene-install activity and its asset helper, AssetsInfo,
 * against the app's bundled assets and a shadowed package manager. Tests launch the activity,
 * press Start, and wait for its install thread by joining it and then idling the main looper, so
 * that UI updates posted from the worker run before any assertion. The shared state is the file
 * tree under /sdcard/Camera360 and the default locale, and restore() resets both after every test.
 * Several tests hold the AssetManager's monitor so that the worker stays at a known point while
 * the UI is exercised.
 */
package mineRio.android.CScene.Christmas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Camera360SceneInstallTest
{
	/**
	 * Destination the copies are expected in; its last segment matches the mTag_TypePath value
	 * asserted below.
	 */
	private static final File FOLDER = new File("/sdcard/Camera360/Template/xmas");
	/**
	 * Each of the two discovered base names comes as an xml, png and _ef.jpg triple.
	 */
	private static final String[] TEMPLATE_FILES =
		{"snowman.xml", "snowman.png", "snowman_ef.jpg", "tree.xml", "tree.png", "tree_ef.jpg"};
	/**
	 * JUnit builds a new instance for each test, so this holds the locale from before that test.
	 */
	private final Locale defaultLocale = Locale.getDefault();

	@After
	public void restore()
	{
		Locale.setDefault(defaultLocale);
		// Removing the copied tree means a later test never sees files installed by an earlier
		// one; deleting /sdcard afterwards only succeeds once it is empty.
		delete(new File("/sdcard/Camera360"));
		new File("/sdcard").delete();
	}

	/**
	 * Depth-first, because a directory can only be deleted once it is empty; listFiles gives null
	 * for a plain or missing file, which ends the recursion.
	 */
	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}

	private Camera360SceneInstall launch()
	{
		// setup() takes the activity through create, start and resume, so its views are laid out
		// and visible.
		return Robolectric.buildActivity(Camera360SceneInstall.class).setup().get();
	}

	/**
	 * Registers a launcher activity for pkg, so that a package-manager query for launcher apps
	 * finds that package as installed.
	 */
	private static void addLauncherApp(String pkg)
	{
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = pkg;
		app.activityInfo.name = pkg + ".Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
	}

	private static Thread worker(Camera360SceneInstall activity) throws Exception
	{
		// Reflection ties this helper to the private field's name; renaming it makes every install
		// test fail with NoSuchFieldException.
		Field thread = Camera360SceneInstall.class.getDeclaredField("mInstallThread");
		thread.setAccessible(true);
		return (Thread) thread.get(activity);
	}

	/** Clicks Start while holding the AssetManager's lock, so the worker can't end before it is read. */
	private static Thread start(Camera360SceneInstall activity) throws Exception
	{
		synchronized (activity.getAssets())
		{
			activity.findViewById(R.id.btn_start).performClick();
			return worker(activity);
		}
	}

	private static void finish(Thread worker) throws Exception
	{
		// The join must come first; idling before the worker ends could miss the progress and
		// dialog updates it posts.
		worker.join();
		shadowOf(getMainLooper()).idle();
	}

	private static AlertDialog dialogShowing(Camera360SceneInstall activity, int message)
	{
		// Only the most recent dialog is checked, and its message must equal the given string
		// resource.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static void pressBack(Camera360SceneInstall activity)
	{
		// Both down and up are dispatched so the activity sees a complete back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String progressText(Camera360SceneInstall activity)
	{
		return ((TextView) activity.findViewById(R.id.progress_txt)).getText().toString();
	}

	@Test
	public void launchShowsProgressAndStart()
	{
		Camera360SceneInstall activity = launch();
		// The text reads templates done over template count, which is 0 of 2 before Start.
		assertEquals("0/2", progressText(activity));
		assertEquals(2, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getMax());
		Button start = (Button) activity.findViewById(R.id.btn_start);
		assertEquals("Start", start.getText().toString());
		assertEquals(View.VISIBLE, start.getVisibility());
	}

	@Test
	public void sceneInfoReadsInfoXmlAndPicksNameByLocale()
	{
		Locale.setDefault(Locale.CHINA);
		AssetsInfo info = new AssetsInfo(RuntimeEnvironment.getApplication());
		// Under zh-CN the Chinese type name is picked, while US and TAIWAN both get the English
		// one.
		assertEquals("圣诞节", info.mTag_TypeName);
		assertEquals("xmas", info.mTag_TypePath);
		assertEquals("Christmas scenes for the camera", info.mTag_Desc);
		assertEquals("mineRio", info.mTag_Author);
		assertEquals("1.0", info.mTag_Ver);

		Locale.setDefault(Locale.US);
		assertEquals("Christmas", new AssetsInfo(RuntimeEnvironment.getApplication()).mTag_TypeName);
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("Christmas", new AssetsInfo(RuntimeEnvironment.getApplication()).mTag_TypeName);
	}

	@Test
	public void discoveryCountsOnlyTemplatesWithBothCompanions()
	{
		AssetsInfo info = new AssetsInfo(RuntimeEnvironment.getApplication());
		assertEquals(2, info.getCount());
		// The order of base names is not fixed, so the two are compared as a set.
		assertEquals(Set.of("snowman", "tree"), Set.of(info.getBaseName(0), info.getBaseName(1)));
	}

	@Test
	public void startCopiesEveryTemplateToThePathFolderThenFinishDialogCloses() throws Exception
	{
		addLauncherApp("mineRio.Android.Camera360");
		Camera360SceneInstall activity = launch();
		Thread worker;
		// start() takes this same monitor again, which Java allows. The second click happens while
		// the worker is still blocked, and it must leave the original thread in the field.
		synchronized (activity.getAssets())
		{
			worker = start(activity);
			activity.findViewById(R.id.btn_start).performClick();
			assertSame(worker, worker(activity));
		}
		finish(worker);

		for (String name : TEMPLATE_FILES)
		{
			assertArrayEquals(name, Files.readAllBytes(new File("src/main/assets", name).toPath()),
				Files.readAllBytes(new File(FOLDER, name).toPath()));
		}
		// The default locale writes no sort-info file, while the fresh activity run under zh-CN
		// below does write it.
		assertFalse(new File(FOLDER, Camera360SceneInstall.SORT_INFO_FILE).exists());
		assertEquals("2/2", progressText(activity));
		assertEquals(2, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
		click(dialogShowing(activity, R.string.tips_Quit), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		Locale.setDefault(Locale.CHINA);
		finish(start(launch()));
		assertTrue(new File(FOLDER, Camera360SceneInstall.SORT_INFO_FILE).exists());
	}

	@Test
	public void withoutCameraAppStartOffersDownloadOrCloses() throws Exception
	{
		Camera360SceneInstall activity = launch();
		View start = activity.findViewById(R.id.btn_start);
		start.performClick();
		// With no launcher app registered, Start offers a download, and the positive button opens
		// a VIEW intent on the update address.
		click(dialogShowing(activity, R.string.tips_download_messege), AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://update.vendor.example/NewVersion.aspx", intent.getDataString());

		// Once the store package is installed, the same answer opens a store search instead and
		// leaves the activity running.
		addLauncherApp("com.android.vending");
		start.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://search?q=Camera360", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());

		start.performClick();
		// The negative answer closes the activity without copying anything.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(FOLDER.exists());
	}

	@Test
	public void backDuringInstallConfirmsAndStopsAfterCurrentTemplate() throws Exception
	{
		addLauncherApp("mineRio.Android.Camera360");
		Camera360SceneInstall activity = launch();
		Thread worker;
		synchronized (activity.getAssets())
		{
			worker = start(activity);
			// The worker waits for this lock in its first copy, so it is installing from here on.
			while (worker.getState() != Thread.State.BLOCKED)
			{
				Thread.yield();
			}
			pressBack(activity);
			assertFalse(activity.isFinishing());
			// Back shows the installing dialog instead of finishing. Confirming it while the
			// worker is blocked means only the template in progress completes, so the count stops
			// at 1/2.
			click(dialogShowing(activity, R.string.tips_Installing), AlertDialog.BUTTON_POSITIVE);
		}
		finish(worker);
		assertEquals("1/2", progressText(activity));
		assertFalse(activity.isFinishing());

		// Pressing Start again installs the rest, and a back press after completion finishes the
		// activity straight away.
		finish(start(activity));
		assertEquals("2/2", progressText(activity));
		for (String name : TEMPLATE_FILES)
		{
			assertTrue(name, new File(FOLDER, name).exists());
		}
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void assetHelpersOverwriteAndReportMissing() throws Exception
	{
		AssetsInfo info = new AssetsInfo(RuntimeEnvironment.getApplication());
		File copy = File.createTempFile("tree", ".xml");
		copy.deleteOnExit();
		// The target is prefilled with 4096 zero bytes, so any bytes left over from it would make
		// the equality check fail.
		Files.write(copy.toPath(), new byte[4096]);
		assertTrue(info.CopyFile("tree.xml", copy.getPath()));
		try (InputStream asset = info.getStreamFromFile("tree.xml"))
		{
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		// A missing asset gives false from CopyFile and null from getStreamFromFile. Indexes -1
		// and 2, one past the count, both give null.
		assertFalse(info.CopyFile("missing.xml", copy.getPath()));
		assertNull(info.getStreamFromFile("missing.xml"));
		assertNull(info.getBaseName(-1));
		assertNull(info.getBaseName(2));
	}
}
