/*
 * Carries a package name and a version name across Android IPC as a Parcelable: writeToParcel
 * writes the two strings in order, and CREATOR rebuilds the pair by reading them back in that same
 * order.
 */
package com.dorrelio.android.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A package registered with the hub, and the version it registered with.
 */
public class PackageVersionPair implements Parcelable {
	public final String pkgName;
	public final String versionName;

	public PackageVersionPair(String pkgName, String versionName) {
		this.pkgName = pkgName;
		this.versionName = versionName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pkgName);
		dest.writeString(versionName);
	}

	public static final Creator<PackageVersionPair> CREATOR = new Creator<PackageVersionPair>() {
		@Override
		public PackageVersionPair createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readString fills pkgName and
			// the second fills versionName, matching the write order.
			return new PackageVersionPair(in.readString(), in.readString());
		}

		@Override
		public PackageVersionPair[] newArray(int size) {
			return new PackageVersionPair[size];
		}
	};
}
