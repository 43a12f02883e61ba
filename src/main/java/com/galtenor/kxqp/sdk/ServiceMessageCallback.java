package com.galtenor.kxqp.sdk;

import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;

import com.galtenor.kxqp.sdk.reflect.ReflectionHelper;

final class ServiceMessageCallback implements Handler.Callback
{
    private final Handler handler;
    final ServiceManager manager;
    
    ServiceMessageCallback(ServiceManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }
    
    public final boolean handleMessage(Message message) {
        final int what = message.what;
        if (what == 114) {
            // Services outside com.galtenor. are redirected to the stub service; the original name is kept by token
            final ServiceInfo serviceInfo = (ServiceInfo)ReflectionHelper.getField(message.obj, "info");
            if (serviceInfo != null) {
                boolean redirect = true;
                if (serviceInfo != null && serviceInfo.name.startsWith("com.galtenor.")) {
                    redirect = false;
                }
                if (redirect) {
                    final Object token = ReflectionHelper.getField(message.obj, "token");
                    if (token != null) {
                        ServiceManager.pendingServices.put(token, serviceInfo.name);
                    }
                    serviceInfo.name = ServiceManager.StubService.class.getName();
                }
            }
        }
        this.handler.handleMessage(message);
        return true;
    }
}
