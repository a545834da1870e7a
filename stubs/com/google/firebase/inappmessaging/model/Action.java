// Stand-in for com.google.firebase.inappmessaging.model.Action (not served here): the action of a clicked message.
package com.google.firebase.inappmessaging.model;

public class Action {
}
