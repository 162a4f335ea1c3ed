package com.telriro.premium.base.startLikePro

/** Names the start-like-pro paywall screen in its activity's and view model's type; it holds no data. */
object StartLikeProState
