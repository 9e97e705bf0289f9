// Stand-in for Firebase Auth's FirebaseUser: a type with no members.
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
