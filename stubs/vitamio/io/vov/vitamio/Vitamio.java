/*
 * Stand-in for the Vitamio player library (io.vov.vitamio), which is on no registry here. It decodes
 * nothing: initialize() only unpacks the given raw resource into the app's "vitamio" folder, the
 * way the real library unpacks its native decoders, and LibsChecker looks for that file.
 */
package io.vov.vitamio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Vitamio {

	static File libFile(Context ctx) {
		return new File(ctx.getDir("vitamio", Context.MODE_PRIVATE), "libarm");
	}

	public static boolean initialize(Context ctx, int rawId) {
		try {
			InputStream in = ctx.getResources().openRawResource(rawId);
			FileOutputStream out = new FileOutputStream(libFile(ctx));
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
