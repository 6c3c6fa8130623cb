// Stand-in for the Firebase C++ SDK's messaging service (com.google.firebase.messaging.cpp.ListenerService),
// which hands messages to the native app; no native app is part of this build, so it is the plain service.
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ListenerService extends FirebaseMessagingService {
}
