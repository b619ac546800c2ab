package mineRio.android.CScene.Christmas;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Camera360SceneInstallTest
{
	private Camera360SceneInstall launch()
	{
		return Robolectric.buildActivity(Camera360SceneInstall.class).setup().get();
	}

	@Test
	public void launchShowsProgressAndStart()
	{
		Camera360SceneInstall activity = launch();
		assertEquals("0/2", ((TextView) activity.findViewById(R.id.progress_txt)).getText().toString());
		assertEquals(2, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getMax());
		Button start = (Button) activity.findViewById(R.id.btn_start);
		assertEquals("Start", start.getText().toString());
		assertEquals(View.VISIBLE, start.getVisibility());
	}
}
