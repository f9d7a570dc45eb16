package com.altatix.languageserver

/** One step of an edit, told apart by which kind of change it is. [WorkspacePlan] works over a list of
 * these, so the two kinds can be applied in the order a server sent them. */
sealed interface WorkspaceStep
