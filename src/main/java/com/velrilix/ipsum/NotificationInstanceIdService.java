/*
 * Writes the device's refreshed messaging token into the signed-in user's Realtime Database node,
 * under users/<uid>/pushToken, whenever the token changes. onTokenRefresh fetches the new token
 * and passes it to sendRegistrationToServer, which does the write.
 */
package com.velrilix.ipsum;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String fcmToken) {
        DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
        // With nobody signed in, getCurrentUser() returns null, the chained call throws
        // NullPointerException, and the catch drops the token without writing anything.
        try {
            dbRef.child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("pushToken").setValue(fcmToken);
        }catch (NullPointerException nlp){
        }
    }
}
