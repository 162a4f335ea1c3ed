package mirilor.com.grubl.live.wallpapers3d.data

/** A row of the drawer menu; rows are keys of the child map, so this is a data class. */
data class MenuModel(val isGroup: Boolean, val hasChildren: Boolean, val key: String, val label: String)
