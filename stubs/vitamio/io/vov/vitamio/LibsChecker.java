/*
 * Stand-in for the Vitamio player library: the libraries count as present once Vitamio.initialize
 * has unpacked them (see Vitamio).
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity ctx) {
		return Vitamio.libFile(ctx).exists();
	}
}
