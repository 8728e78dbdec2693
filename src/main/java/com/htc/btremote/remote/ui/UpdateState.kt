package com.htc.btremote.remote.ui

/**
 * 自更新 UI 状态机
 * IDLE: 未检查
 * CHECKING: 检查中
 * NO_UPDATE: 已是最新
 * HAS_UPDATE: 有新版本
 * DOWNLOADING: 下载中
 * DOWNLOAD_FAILED: 下载失败
 * VERIFY_FAILED: 校验失败
 * READY_INSTALL: 下载完成，等待安装
 * CHECK_FAILED: 检查失败
 */
internal enum class UpdateState {
    /**
     * Failures are split by stage, so check, download and verify each report separately.
     */
    IDLE, CHECKING, NO_UPDATE, HAS_UPDATE, DOWNLOADING,
    DOWNLOAD_FAILED, VERIFY_FAILED, READY_INSTALL, CHECK_FAILED,
}
