package com.altatix.languageserver

/** A workspace edit read in full. It keeps the steps in the order the server sent them, so a caller applies
 * the file operations at the points in the change where they belong. */
data class WorkspacePlan(val steps: List<WorkspaceStep>) {

  /** The steps that only change text. */
  val documents: List<DocumentEdits>
    get() = steps.filterIsInstance<DocumentEdits>()

  /** The steps that create, rename or delete a file. */
  val files: List<FileOperation>
    get() = steps.filterIsInstance<FileOperation>()

  /** True when there is nothing to apply. */
  val isEmpty: Boolean
    get() = steps.isEmpty()

  /**
   * Being a data class, any plan with no steps equals EMPTY, so comparing against it agrees with
   * isEmpty.
   */
  companion object {
    /** The plan of an edit that changes nothing. */
    val EMPTY = WorkspacePlan(emptyList())
  }
}
