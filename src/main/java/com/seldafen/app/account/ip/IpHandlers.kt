package com.seldafen.app.account.ip

/** Callbacks for the IP screen's actions; every one defaults to a no-op.
 *
 *  @property stillOffered rechecks whether an action is still offered; defaults to `true`.
 */
class IpHandlers(
    val onBack: () -> Unit = {},
    val onSetupNew: () -> Unit = {},
    val onImport: () -> Unit = {},
    val onConfirmSetupNew: () -> Unit = {},
    val onSubmitImport: (String) -> Unit = {},
    val onShowCode: () -> Unit = {},
    val onCodeDone: () -> Unit = {},
    val onOpenNewAddress: () -> Unit = {},
    val onConfirmNewAddress: (Boolean) -> Unit = {},
    val onCopy: (String) -> Unit = {},
    val onCopyCode: (String) -> Unit = {},
    val onRevealCode: () -> Unit = {},
    val onConnectWithout: () -> Unit = {},
    val onRenewPremium: () -> Unit = {},
    val onOpenManage: (String) -> Unit = {},
    val onNeedAccount: () -> Unit = {},
    val stillOffered: suspend (IpAction) -> Boolean = { true },
)
