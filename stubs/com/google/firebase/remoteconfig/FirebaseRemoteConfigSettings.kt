// Stand-in for Firebase Remote Config's settings (Firebase is not served by the registry).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun build() = FirebaseRemoteConfigSettings()
    }
}
