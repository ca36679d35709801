/*
 * Shows a splash layout, then after five seconds closes itself and starts the MusicPlayer activity
 * from a background thread.
 */
package com.pelnotra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen extends Activity
{
     private Thread mSplashThread;

     @Override
     public void onCreate(Bundle icicle)
     {
          super.onCreate(icicle);
          setContentView(R.layout.splash);
          
          // Captured because inside the anonymous Thread, this refers to the thread, not the
          // activity that the Intent needs.
          final SplashScreen sPlashScreen = this;
          
          // Show the splash for five seconds, then open the player
          mSplashThread = new Thread()
          {
               @Override
               public void run()
               {
                    try
                    {
                         // Holds the thread's own monitor, which wait requires. If it is
                         // interrupted, the wait ends early and the code falls through to
                         // launching the player anyway.
                         synchronized(this)
                         {
                              wait(5000);
                         }
                    }
                    catch(InterruptedException ex)
                    {
                    }
                    
                    finish();

                    Intent intent = new Intent();
                    intent.setClass(sPlashScreen, MusicPlayer.class);
                    startActivity(intent);
               }
          };
          
          mSplashThread.start();
     }
}
