// Stand-in for support-v13's android.support.v13.app.ActivityCompat (support-v13 is not served): everything,
// requestPermissions included, is inherited from the served android.support.v4.app.ActivityCompat.
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

	protected ActivityCompat() {
	}
}
