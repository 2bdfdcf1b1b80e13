package com.google.android.gms.internal;

import android.view.View;

final class ll implements Runnable {
   private lk d;
   private View a;
   private cw b;
   /**
    * run() passes c - 1, so a stored count of 0 arrives as -1.
    */
   private int c;

   ll(lk owner, View view, cw adData, int retries) {
      this.d = owner;
      this.a = view;
      this.b = adData;
      this.c = retries;
   }

   @Override
   public final void run() {
      // Hands the stored values back to lk with the count lowered by one.
      lk.access$3000(this.d, this.a, this.b, this.c - 1);
   }
}
