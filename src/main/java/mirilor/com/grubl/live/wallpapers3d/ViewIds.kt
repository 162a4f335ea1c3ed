/*
 * Gathers the screen view ids into one object, so Main and the screens next to it reach them by
 * the names given here rather than by the resource names. Each property only returns the int that
 * R.id holds. It carries no state of its own, and it matches whatever view the inflated layout has
 * under that id.
 */
package mirilor.com.grubl.live.wallpapers3d

/** The view ids that Main and the screens beside it look up, by name (R.id).
 *  loadingSpinner is the spin_kit view that Main.kt's getLastID hides. */
object ViewIds {
    val loadingSpinner = R.id.spin_kit
    val tokensButton = R.id.tokensButton
    val downloadPanel = R.id.downloadPanel
    val rateTokenLayout = R.id.rateTokenLayout
    val removeAdsLayout = R.id.removeAdsLayout
    val menuList = R.id.menuList
    val topBar = R.id.topBar
    val toolbarTitle = R.id.toolbarTitle
    val shareTokenLayout = R.id.shareTokenLayout
    val okButton = R.id.okButton
    val downloadStatus = R.id.downloadStatus
    val downloadName = R.id.downloadName
    val dimOverlay = R.id.dimOverlay
    val adTokenLayout = R.id.adTokenLayout
    val welcomeImage = R.id.welcomeImage
    val welcomeFrame = R.id.welcomeFrame
    val unlockAllLayout = R.id.unlockAllLayout
    val tokensCount = R.id.tokensCount
    val tokensBar = R.id.tokensBar
    /**
     * The six token-pack row ids, in the order 5, 50, 2, 25, 1 and 10; their price text ids
     * further down keep the same order.
     */
    val tokens5Layout = R.id.tokens5Layout
    val tokens50Layout = R.id.tokens50Layout
    val tokens2Layout = R.id.tokens2Layout
    val tokens25Layout = R.id.tokens25Layout
    val tokens1Layout = R.id.tokens1Layout
    val tokens10Layout = R.id.tokens10Layout
    val subscriptionLayout = R.id.subscriptionLayout
    /**
     * The subscription card's button; its price text id is sub3Price, further down.
     */
    val sub3Button = R.id.sub3Button
    val signInText = R.id.signInText
    val signInButton = R.id.signInButton
    val removeAdsPrice = R.id.removeAdsPrice
    val depthPercentText = R.id.depthPercentText
    val adTokenExtraLayout = R.id.adTokenExtraLayout
    val unlockAllPrice = R.id.unlockAllPrice
    /**
     * Price text ids for the token rows, in the same order as the row layout ids above.
     */
    val tokens5Price = R.id.tokens5Price
    val tokens50Price = R.id.tokens50Price
    val tokens2Price = R.id.tokens2Price
    val tokens25Price = R.id.tokens25Price
    val tokens1Price = R.id.tokens1Price
    val tokens10Price = R.id.tokens10Price
    val subscriptionText = R.id.subscriptionText
    val sub3Price = R.id.sub3Price
    val shopTitle = R.id.shopTitle
    val shopButton = R.id.shopButton
    val removeAdsButton = R.id.removeAdsButton
    val progressMessage = R.id.progressMessage
    val progressBar = R.id.progressBar
    val previewContainer = R.id.previewContainer
    val manageSubscriptionsButton = R.id.manageSubscriptionsButton
    val doneButton = R.id.doneButton
    val dismissButton = R.id.dismissButton
    val depthSeekBar = R.id.depthSeekBar
    val cloudBackupButton = R.id.cloudBackupButton
    val adTokenDescription = R.id.adTokenDescription
}
