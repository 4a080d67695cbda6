package com.jaldetec.babycard_free;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void keepsTheCurrentCardAndItsNeighboursAcrossTheWrap() throws Exception {
		String[] paths = new String[5];
		AsyncImageLoader loader = new AsyncImageLoader(RuntimeEnvironment.getApplication());
		Bitmap[] loaded = new Bitmap[5];
		for (int i = 0; i < 5; i++) {
			File file = mFolder.newFile("image" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			paths[i] = file.getPath();
			loaded[i] = loader.loadBitmap(i, paths[i]);
			assertNotNull(loaded[i]);
			assertSame(loaded[i], loader.loadBitmap(i, paths[i]));
		}

		// The gallery wraps, so card 4's neighbours are 3 and 0.
		loader.clear(4, 5);
		for (int i : new int[] { 3, 4, 0 }) {
			assertSame(loaded[i], loader.loadBitmap(i, paths[i]));
		}
		for (int i : new int[] { 1, 2 }) {
			assertNotSame(loaded[i], loader.loadBitmap(i, paths[i]));
		}
	}
}
