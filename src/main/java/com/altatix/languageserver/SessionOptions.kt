package com.altatix.languageserver

import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/**
 * Startup configuration for a session. Without explicit folders, the command's directory is used
 * as the single workspace folder.
 */
public data class SessionOptions(
    val command: ServerCommand,
    val folders: List<WorkspaceFolder> = listOf(
        WorkspaceFolder(command.directory.toUri().toString(), command.directory.fileName?.toString() ?: command.directory.toString())
    ),
    val initializationOptions: Any? = null,
    val settings: Map<String, Any?> = emptyMap(),
    val extensions: List<JsonRpcMethod> = emptyList(),
    val limits: SessionLimits = SessionLimits(),
    val notifications: ((String, Any?) -> Unit)? = null
)
