// Stand-in for com.google.firebase.inappmessaging.model.InAppMessage (not served here): a message shown in the app.
package com.google.firebase.inappmessaging.model;

public abstract class InAppMessage {
}
