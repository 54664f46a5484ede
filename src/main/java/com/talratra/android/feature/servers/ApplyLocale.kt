/*
 * Order matters: the activity is recreated only after setLocale and loadCloudServers have both
 * returned.
 */
package com.talratra.android.feature.servers

import android.app.Activity

/**
 * 保存所选的语言环境，重新加载云端服务器列表，并重建活动。
 */
suspend fun applyLocale(model: ServerViewModel, pref: String, activity: Activity) {
    model.setLocale(pref); model.loadCloudServers(); activity.recreate()
}
