package com.calvomex.guerouabi.moulay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the host's part under Robolectric, which runs no service by itself: binds the screen's
 * services to real instances (one per class, as in a process) and delivers every intent started
 * for a service to it, IntentServices' work included, until nothing is left. As on the platform, a
 * bound service that nothing started is destroyed when the screen that bound it goes.
 */
final class Host
{
   private static final Map<Class<?>, Service> services = new HashMap<>();
   private static final Set<Class<?>> started = new HashSet<>();
   /** The services that the screen binds. */
   private static final List<Class<?>> bound = Arrays.asList(AudioService.class, AudioCacheService.class);
   private static Application servicesApp;

   final ActivityController<Audio502742> controller;
   final Audio502742 activity;

   private Host(ActivityController<Audio502742> controller)
   {
      this.controller = controller;
      this.activity = controller.get();
   }

   /** Starts the launcher screen as its host does: created, started, resumed, services bound. */
   static Host start()
   {
      return(start(new Intent(RuntimeEnvironment.getApplication(), Audio502742.class)));
   }

   static Host start(Intent intent)
   {
      bindTo(AudioService.class, null);
      bindTo(AudioCacheService.class, "com.calvomex.guerouabi.moulay.AudioCache.action.START");
      Host host = new Host(Robolectric.buildActivity(Audio502742.class, intent).setup());
      Application app = RuntimeEnvironment.getApplication();
      List<Intent> queued = new ArrayList<>();
      Set<String> binds = new HashSet<>();

      for (Class<?> type : bound)
         binds.add(type.getName());

      // Robolectric queues each bind with the started intents: one for each bound service is
      // dropped, as a bind starts nothing.
      for (Intent next = shadowOf(app).getNextStartedService();  next != null;  next = shadowOf(app).getNextStartedService())
      {
         if (!binds.remove(next.getComponent().getClassName()))
            queued.add(next);
      }
      for (Intent next : queued)
         app.startService(next);
      pump();
      return(host);
   }

   /** Leaves the screen (pause, stop, destroy) and delivers what that started. */
   void finish()
   {
      controller.pause().stop().destroy();

      for (Class<?> type : bound)
      {
         if (!started.contains(type)  &&  services.containsKey(type))
            services.remove(type).onDestroy();
      }
      pump();
   }

   /**
    * Each test is a new process: Robolectric keeps the classes, so the statics that a process
    * would start without are cleared once for each new application.
    */
   static void freshProcess()
   {
      Application app = RuntimeEnvironment.getApplication();

      if (servicesApp != app)
      {
         services.clear();
         started.clear();
         servicesApp = app;
         ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
         ReflectionHelpers.setStaticField(Audio502742_PlaylistManager.class, "currentPlaylist", null);
         ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
         ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
      }
   }

   @SuppressWarnings("unchecked")
   static <T extends Service> T service(Class<T> type)
   {
      freshProcess();

      Service service = services.get(type);

      if (service == null)
      {
         service = Robolectric.buildService(type).create().get();
         services.put(type, service);
      }

      return((T)service);
   }

   /** A bind for the class (with the action, when given) reaches the real service's binder. */
   private static void bindTo(Class<? extends Service> type, String action)
   {
      Application app = RuntimeEnvironment.getApplication();
      ComponentName name = new ComponentName(app, type);
      Service service = service(type);
      ShadowApplication shadowApp = shadowOf(app);

      if (action == null)
         shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, type)));
      else
      {
         Intent intent = new Intent(action, null, app, type);
         shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
      }
   }

   /** Delivers every started service intent, running IntentServices' work, until none is left. */
   static void pump()
   {
      Application app = RuntimeEnvironment.getApplication();
      int startId = 0;

      shadowOf(Looper.getMainLooper()).idle();

      for (Intent intent = shadowOf(app).getNextStartedService();  intent != null;  intent = shadowOf(app).getNextStartedService())
      {
         deliver(intent, ++startId);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   /** Hands one intent to its service, and waits for an IntentService's worker to finish it. */
   static void deliver(Intent intent, int startId)
   {
      Service service;

      try
      {
         service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }

      started.add(service.getClass());
      service.onStartCommand(intent, 0, startId);

      if (service instanceof IntentService)
         shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
   }
}
