package cn.fenveria.wzrysim

/** The localStorage key of the page's saved view; index.html uses the same value. */
const val VIEW_KEY = "wzrysim.view"
