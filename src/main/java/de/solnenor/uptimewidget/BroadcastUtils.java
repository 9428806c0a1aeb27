package de.solnenor.uptimewidget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

/**
 * Helpers for sending broadcasts explicitly to the resolved receiver(s).
 */
class BroadcastUtils {
  /**
   * Resolve the first receiver for a broadcast intent and return a copy of the
   * intent with that receiver's explicit package/class component set.
   * Returns the given intent unchanged if no receiver is found.
   */
  static Intent resolveReceiverIntent( final Context aCtx, final Intent aIntent ) {
      // Any Throwable is swallowed and the original implicit intent is returned.
      try {
          final PackageManager aMgr = aCtx.getPackageManager();
          final List< ResolveInfo > aReceivers = aMgr.queryBroadcastReceivers( aIntent, 0 );
          // Only the first matching receiver is targeted; any others are ignored.
          final ResolveInfo aResolver = aReceivers.size() > 0 ? aReceivers.get( 0 ) : null;
          if ( aResolver != null ) {
              // copy the intent and target the resolved receiver
              final Intent aDestIntent = new Intent( aIntent );
              final ActivityInfo aInfo = aResolver.activityInfo;
              final ComponentName aCmp = new ComponentName( aInfo.applicationInfo.packageName, aInfo.name );
              aDestIntent.setComponent( aCmp );
              return aDestIntent;
          }
      } catch ( final Throwable aThrowable ) {
          // ignore
      }
      return aIntent;
  }

  /** Create a PendingIntent for the specified action that is explicitly targeted to a enabled/available receiver. */
  static PendingIntent createBroadcast( final Context aCtx, final String aAction ) {
      // From Android O, manifest receivers generally no longer get implicit broadcasts, so the
      // intent is made explicit first. Request code 0 with FLAG_UPDATE_CURRENT means calls for the
      // same action share one PendingIntent and replace its extras.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
          return PendingIntent.getBroadcast( aCtx, 0, BroadcastUtils.resolveReceiverIntent( aCtx, new Intent( aAction ) ), PendingIntent.FLAG_UPDATE_CURRENT );
      else
          return PendingIntent.getBroadcast( aCtx, 0, new Intent( aAction ),  PendingIntent.FLAG_UPDATE_CURRENT );
  }

  /**
   * Sends one explicit copy per matching receiver, so each receives it on Android O and later. No
   * matches sends nothing. Unlike resolveReceiverIntent, exceptions propagate to the caller.
   */
  static void broadcastToAll( final Context aCtx, final Intent aIntent ) {
      final List< ResolveInfo > aReceivers = aCtx.getPackageManager().queryBroadcastReceivers( aIntent, 0 );
      for ( final ResolveInfo aReceiver : aReceivers ) {
          final Intent aDestIntent = new Intent( aIntent );
          final ActivityInfo aInfo = aReceiver.activityInfo;
          final ComponentName aCmp = new ComponentName( aInfo.applicationInfo.packageName, aInfo.name );
          aDestIntent.setComponent( aCmp );
          aCtx.sendBroadcast( aDestIntent );
      }
  }
}
