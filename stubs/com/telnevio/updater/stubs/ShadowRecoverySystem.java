/*
 * Stand-in for the device's recovery. Robolectric, the host here, has no recovery service, so
 * RecoverySystem.installPackage would throw. This shadow, registered for every run in
 * robolectric.properties, only records the package file it is handed (tests clear it).
 */
package com.telnevio.updater.stubs;

import android.content.Context;
import android.os.RecoverySystem;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
	public static File installedPackage;

	@Implementation
	protected static void installPackage(Context context, File packageFile) {
		// Never throws, unlike RecoverySystem.installPackage, which declares IOException.
		installedPackage = packageFile;
	}
}
