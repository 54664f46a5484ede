package com.talratra.android.feature.workspace.browser

/**
 * 工作区中文件的引用：所属工作区 [workspaceId]、文件路径 [path] 和显示名称 [name]。
 */
data class FileRef(val workspaceId: String, val path: String, val name: String)
