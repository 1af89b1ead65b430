// Stand-in for React Native's release levels, with the one the app uses.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
