/*
 * Reads and writes per-user nodes under "users/<uid>" in the Firebase Realtime Database, and runs
 * email/password sign-in together with saving the device's messaging token. Each database read is
 * a one-shot listener, and its result comes back through the small callback interface declared
 * next to the method. Login chains several steps: it fetches the FCM token, stores it locally,
 * signs in, and then calls updateRegistrationToken. That method first asks getIsMultiSession
 * whether to write a per-token map or a single deviceConfig entry. The login path shares the
 * static responseGiven flag and FbMessagingService.updatingToken, and getUserChannels starts one
 * read per channel and answers once every read has returned.
 */
package lorvivik.ideappsolutions.com.firebase;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.framework.FbDb;
import lorvivik.ideappsolutions.com.framework.ObjectUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.LocalStorage;
import lorvivik.ideappsolutions.com.models.Channel;
import lorvivik.ideappsolutions.com.models.DeviceConfig;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.services.FbMessagingService;

public class FbUser {
  private static final String TAG = "FbUser";

  /**
   * Only builds the path users/<userUid> from the database root; nothing is read or written here.
   */
  public static DatabaseReference getUserDatabaseReference(String userUid) {
    Log.d(TAG, "Getting user database reference for userUid: " + userUid);
    return FirebaseDatabase.getInstance().getReference().child("users").child(userUid);
  }

  /**
   * Resolves to users/<userUid>/userData, one level below getUserDatabaseReference.
   */
  public static DatabaseReference getUserDataDatabaseReference(String userUid) {
    Log.d(TAG, "Getting user data database reference for userUid: " + userUid);
    return getUserDatabaseReference(userUid).child("userData");
  }

  public interface GetUserDataListener {
    void completion(boolean success, UserData result);
  }

  /**
   * With a null listener nothing happens, not even the read. Success is true whenever the read
   * completes, even if the node is absent. The uid is copied from the argument because the
   * snapshot's own key is "userData", not the user's uid.
   */
  public static void getUserData(final String userUid, final GetUserDataListener listener) {
    Log.d(TAG, "Getting user data for userUid: " + userUid);
    if (listener != null) {
      getUserDataDatabaseReference(userUid).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Log.d(TAG, "Data received onDataChange for userUid: " + userUid);
          UserData result = new UserData(dataSnapshot);
          result.uid = userUid;
          listener.completion(true, result);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          Log.e(TAG, "Error getting user data for userUid: " + userUid);
          listener.completion(false, null);
        }
      });
    }
  }

  /**
   * The answer comes in two reads: first the usersChannels entries with isOfficial == true, then
   * getUserData for the owner of the first match, which calls the same listener. If no channel
   * matches, the loop body never runs and no completion is delivered.
   */
  public static void getAdminUserData(final GetUserDataListener listener) {
    Log.d(TAG, "Getting admin user data");
    if (listener != null) {
      FirebaseDatabase.getInstance().getReference("usersChannels").orderByChild("isOfficial").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Log.d(TAG, "Data received onDataChange for admin user");
          for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
            String ownerUid = FbDb.getChildValueOrDefaultString(childSnapshot, "owner", null);
            if (!StringUtils.isNullOrEmpty(ownerUid)) {
              FbUser.getUserData(ownerUid, listener);
            } else {
              // A matching channel with no owner, or an empty one, reports failure without a
              // second read.
              listener.completion(false, null);
            }
            // Only the first child the query yields is used, even when several channels are marked
            // official.
            break;
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          Log.e(TAG, "Error getting admin user data");
          listener.completion(false, null);
        }
      });
    }
  }

  /**
   * Resolves to users/<userUid>/tipsterData, a sibling of userData.
   */
  public static DatabaseReference getTipsterDataDatabaseReference(String userUid) {
    Log.d(TAG, "Getting tipster data database reference for userUid: " + userUid);
    return getUserDatabaseReference(userUid).child("tipsterData");
  }

  public interface GetTipsterDataListener {
    void completion(boolean success, UserData result);
  }

  public static void getTipsterData(final String userUid, final GetTipsterDataListener listener) {
    Log.d(TAG, "Getting tipster data for userUid: " + userUid);
    if (listener != null) {
      getTipsterDataDatabaseReference(userUid).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Log.d(TAG, "Data received onDataChange for tipster data");
          UserData result = UserData.FromTipsterData(dataSnapshot);
          // A completed read with a zero tipsterId reports false but still passes the parsed
          // object, so a missing or empty tipsterData node counts as failure.
          listener.completion(result.tipsterId != 0, result);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          Log.e(TAG, "Error getting tipster data for userUid: " + userUid);
          listener.completion(false, null);
        }
      });
    }
  }

  /**
   * The flags seen in login are (true,false,false) for success, (false,true,false) for an error or
   * timeout, (false,false,true) for a disabled account, and (false,false,false) for any other
   * sign-in rejection.
   */
  public interface LoginListener {
    void onLogin(Boolean success, Boolean error, Boolean userDisabled);
  }
  /**
   * Shared by every login call and reset when each one starts, so overlapping logins see each
   * other's answers. The timeout only reads it.
   */
  private static boolean responseGiven = false;
  /**
   * Runs token fetch, then sign-in, then token upload, each step starting inside the previous
   * step's completion. Every path that reaches the listener sets responseGiven first, so the
   * 10-second timer stays silent once an answer has gone out.
   */
  public static void login(Context context, String userEmail, String userPassword, final LoginListener listener) {
    Log.d(TAG, "1 Logging in with email: " + userEmail);
    try {
      responseGiven = false;
      // The no-argument Handler binds to the calling thread's Looper, so login must be called on a
      // thread that has one. The timer is not cancelled: if it fires first, the listener can still
      // get a second callback later from the sign-in path.
      new Handler().postDelayed(() -> {
        try {
          if (!responseGiven) {
            Log.e(TAG, "Timeout: No answer for 10 seconds or more");
            listener.onLogin(false, true, false);
          }
        } catch (Exception ex) {
          Log.e(TAG, "Timeout: Already logged");
        }
      }, 10000);
      // Generate FCM registration token
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(firebaseToken -> {
        Log.d(TAG, "2 Token retrieval onComplete");
        try {
          // getResult throws when the token task failed, and the catch below turns that into an
          // error callback.
          final String registrationToken = firebaseToken.getResult();
          // Set before sign-in. The rejected, disabled and token-update-failure branches reset it
          // to false, while success and the exception branches leave it true.
          FbMessagingService.updatingToken = true;
          // The token is stored locally before sign-in, so it stays stored even if sign-in then
          // fails.
          LocalStorage.setRegistrationToken(context, registrationToken);
          Log.d(TAG, "3 going to do sign in");
          FirebaseAuth.getInstance()
            .signInWithEmailAndPassword(userEmail, userPassword)
            .addOnCompleteListener(task -> {
              Log.d(TAG, "4 Sign in onComplete");
              try {
                if (task.isSuccessful()) {
                  // Passing null as oldToken means a multi-session user only gains the new token;
                  // no earlier entry is removed.
                  updateRegistrationToken(null, registrationToken, status -> {
                    try {
                      if (status) {
                        Log.i(TAG, String.format("4.1 Firebase registration token has been updated: %s", registrationToken));
                        Log.i(TAG, "5 Returning back with login data");
                        responseGiven = true;
                        listener.onLogin(true, false, false);
                      } else {
                        Log.i(TAG, "4.2 Failed to update token registration, updating token false");
                        FbMessagingService.updatingToken = false;
                        Log.i(TAG, "5 Returning back with login data");
                        responseGiven = true;
                        listener.onLogin(false, true, false);
                      }
                    } catch (Exception ex) {
                      StringWriter sw = new StringWriter();
                      ex.printStackTrace(new PrintWriter(sw));
                      Log.e(TAG, sw.toString());
                      responseGiven = true;
                      listener.onLogin(false, true, false);
                    }
                  });
                } else {
                  // A disabled account is recognised by its error code containing "USER_DISABLED",
                  // which gives the only callback with userDisabled set.
                  if ((task.getException()) instanceof FirebaseAuthException &&
                    ((FirebaseAuthException)task.getException()).getErrorCode().contains("USER_DISABLED")) {
                    Log.i(TAG, "4.3 Exception user disabled");
                    FbMessagingService.updatingToken = false;
                    responseGiven = true;
                    listener.onLogin(false, false, true);
                  } else {
                    Log.i(TAG, "4.4 Returning with task not successful");
                    FbMessagingService.updatingToken = false;
                    responseGiven = true;
                    listener.onLogin(false, false, false);
                  }
                }
              } catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                Log.e(TAG, sw.toString());
                responseGiven = true;
                listener.onLogin(false, true, false);
              }
            });
        } catch (Exception ex) {
          StringWriter sw = new StringWriter();
          ex.printStackTrace(new PrintWriter(sw));
          Log.e(TAG, sw.toString());
          responseGiven = true;
          listener.onLogin(false, true, false);
        }
      });
    } catch (Exception ex) {
      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      Log.e(TAG, sw.toString());
      responseGiven = true;
      listener.onLogin(false, true, false);
    }
  }

  public interface GetIsMultiSessionListener {
    void completion(boolean isMultiSession);
  }

  /**
   * Reads users/<uid>, takes isMultiSession with a default of false, and writes that value back so
   * the field is stored explicitly. With no signed-in user it reports true. If the read is
   * cancelled, the listener is never called, so callers waiting on it get no answer.
   */
  public static void getIsMultiSession(GetIsMultiSessionListener listener) {
    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    if (currentUser != null) {
      getUserDatabaseReference(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          Map<String, Object> userMap = new HashMap<>();
          boolean isMultiSession = FbDb.getChildValueOrDefaultBoolean(dataSnapshot, "isMultiSession", false);
          userMap.put("isMultiSession", isMultiSession);
          getUserDatabaseReference(currentUser.getUid()).updateChildren(userMap)
            .addOnSuccessListener(onSuccess -> {
              Log.d(TAG, "MultiSessionUpdated");
            })
            .addOnFailureListener(onFailure -> {
              Log.d(TAG, "Multisession update failed");
            });
          // Reports right away without waiting for the write-back, whose outcome is only logged.
          listener.completion(isMultiSession);
        }
        @Override
        public void onCancelled(DatabaseError databaseError) { }
      });
    } else {
      listener.completion(true);
    }
  }

  public interface UpdateRegistrationTokenListener {
    void onUpdateRegistrationToken(Boolean success);
  }

  /**
   * Uses the signed-in user's uid, so the token is written only after authentication. Without a
   * user it reports false at once.
   */
  public static void updateRegistrationToken(String oldToken, String registrationToken,
     final UpdateRegistrationTokenListener listener) {
    Log.d(TAG, "5 Updating registration token");
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    // A null token is only logged. Processing goes on, and in single-session mode a DeviceConfig
    // holding a null token is written.
    if (registrationToken == null) {
      Log.d(TAG, "5 - Going to put new token as null WTF");
    }
    if (firebaseUser != null) {
      Log.i(TAG, "5.1 User is not null, continue");
      // Update user's device config.
      FbUser.getIsMultiSession(isMultiSession -> {
        try {
          Log.i(TAG, "5.2 Multisesion data returned");
          Map<String, Object> userMap = new HashMap<>();
          // Multi-session keeps one entry per device under deviceTokens. Setting a path to null in
          // updateChildren deletes it, so old "a" and new "b" give {deviceTokens/a: null,
          // deviceTokens/b: "android"}, both applied in one update.
          if (isMultiSession) {
            Log.i(TAG, "5.3 is MultiSession");
            if (!StringUtils.isNullOrEmpty(oldToken)) {
              userMap.put("deviceTokens/" + oldToken, null);
            }
            if (!StringUtils.isNullOrEmpty(registrationToken)) {
              userMap.put("deviceTokens/" + registrationToken, "android");
            }
          } else {
            Log.i(TAG, "5.4 is not MultiSession");
            // Single-session replaces the whole deviceConfig child, so only the latest device's
            // token is kept.
            DeviceConfig deviceConfig = new DeviceConfig(registrationToken, "android");
            userMap.put("deviceConfig", deviceConfig);
          }
          Log.i(TAG, String.format("Update registration token: %s", registrationToken));
          FbUser.getUserDatabaseReference(firebaseUser.getUid()).updateChildren(userMap)
            .addOnSuccessListener(onSuccess -> {
              Log.d(TAG, "6 Database reference ok");
              // Success here means the database accepted the update. It does not check that the
              // token itself is valid.
              listener.onUpdateRegistrationToken(true);
            })
            .addOnFailureListener(onFailure -> {
              Log.d(TAG, "6 Database reference KO");
              listener.onUpdateRegistrationToken(false);
            });
        } catch (Exception ex) {
          StringWriter sw = new StringWriter();
          ex.printStackTrace(new PrintWriter(sw));
          Log.e(TAG, sw.toString());
          listener.onUpdateRegistrationToken(false);
        }
      });
    } else {
      Log.e(TAG, "5.5 No authenticated user, skipping token update");
      listener.onUpdateRegistrationToken(false);
    }
  }

  public interface GetUserTokenListener {
    void onComplete(boolean success, String currentToken);
  }

  /**
   * getIdToken(true) forces a refresh from the server instead of returning a cached ID token, so
   * the call needs network access.
   */
  public static void getUserToken(final GetUserTokenListener listener) {
    Log.d(TAG, "X Getting user token");
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    if (firebaseUser != null) {
      Log.d(TAG, "X.1 getUserToken User found");
      firebaseUser.getIdToken(true).addOnSuccessListener(result -> {
          Log.d(TAG, "X.2 getUserToken success");
          listener.onComplete(true, result.getToken());
        })
        .addOnFailureListener(onFailure -> {
          Log.d(TAG, "X.3 getUserToken failure");
          listener.onComplete(false, null);
        });
    } else {
      Log.e(TAG, "X2 getUserToken No user found, unable to get token");
      listener.onComplete(false, null);
    }
  }

  public interface GetUserChannelsListener {
    void onComplete(boolean success, ArrayList<Channel> channels);
  }

  /**
   * Reads the channel keys under users/<uid>/tipsterData/channels, then reads each
   * usersChannels/<key> on its own. pendingChannelsToDownload tracks the reads that are still
   * outstanding, and the sorted list is delivered when the last one returns.
   */
  public static void getUserChannels(final GetUserChannelsListener listener) {
    Log.d(TAG, "Getting user channels");
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    if (firebaseUser != null) {
      getUserDatabaseReference(firebaseUser.getUid())
        .child("tipsterData")
        .child("channels")
        .addListenerForSingleValueEvent(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot userDataSnapshot) {
            Log.d(TAG, "Data received onDataChange for user channels");
            ArrayList<Channel> userChannels = new ArrayList<>();
            // Keys within one snapshot are unique, so removing by uid later takes away exactly the
            // entry added for that read.
            ArrayList<String> pendingChannelsToDownload = new ArrayList<>();
            // When the user has no channels, no inner read starts and the listener gets an empty
            // list after the loop.
            for (DataSnapshot channelSnapshot : userDataSnapshot.getChildren()) {
              String channelUid = channelSnapshot.getKey();
              pendingChannelsToDownload.add(channelUid);
              FirebaseDatabase.getInstance().getReference()
                .child("usersChannels")
                .child(channelUid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override
                  public void onDataChange(DataSnapshot channelDataSnapshot) {
                    // A channel node that does not exist is left out of the result but still
                    // counts as a finished download.
                    if (channelDataSnapshot.exists()) {
                      Channel channel = new Channel(channelDataSnapshot);
                      // Channels that fail isValid are dropped quietly but still count as
                      // finished.
                      if (channel.isValid()) {
                        userChannels.add(channel);
                      }
                    }
                    // Only when this removal empties the list does the combined result get
                    // delivered, so the final answer is sent once, by whichever read finishes
                    // last.
                    pendingChannelsToDownload.remove(channelUid);
                    if (pendingChannelsToDownload.size() == 0 && listener != null) {
                      ArrayList<Channel> sorted = new ArrayList<>(userChannels);
                      // Paid channels (isFree false) come before free ones, and each group is
                      // ordered by name. For example free "b", paid "z" and paid "a" sort to "a",
                      // "z", "b". A null first name is compared as the empty string.
                      sorted.sort((ch1, ch2) -> {
                        if (ch1.isFree == ch2.isFree) {
                          String n1 = ObjectUtils.getValueOrDefault(ch1.name, StringUtils.empty());
                          return n1.compareTo(ch2.name);
                        }
                        else {
                          return ch1.isFree ? 1 : -1;
                        }
                      });
                      listener.onComplete(true, sorted);
                    }
                  }
                  @Override
                  public void onCancelled(DatabaseError databaseError) {
                    // The cancelled channel's uid is never removed from the pending list, so no
                    // success callback follows. The listener gets this failure instead, possibly
                    // after other reads are still arriving.
                    Log.e(TAG, "Error getting user channel data");
                    if (listener != null) {
                      listener.onComplete(false, null);
                    }
                  }
                });
            }
            if (pendingChannelsToDownload.isEmpty() && listener != null) {
              listener.onComplete(true, userChannels);
            }
          }
          @Override
          public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "Error getting user channel data");
            if (listener != null) {
              listener.onComplete(false, null);
            }
          }
        });
      } else {
      Log.e(TAG, "No user found, unable to get channels");
      if (listener != null) {
        listener.onComplete(false, null);
      }
    }
  }
}
