// Stand-in for the host editor's text operations (see README): retain, delete and insert parts.
package andel.operation

sealed interface Op {
  data class Retain(val length: Int) : Op
  data class Delete(val text: String) : Op
  data class Insert(val text: String) : Op
}

data class Operation(val ops: List<Op>) {
  companion object {
    fun empty(): Operation = Operation(emptyList())

    /** Replaces [oldText] at [offset] of a text of [length] with [newText]; the delete goes first when [deleteFirst]. */
    fun replaceAt(offset: Int, oldText: String, newText: String, length: Int, deleteFirst: Boolean): Operation {
      val replace = listOf(Op.Delete(oldText), Op.Insert(newText))
      val rest = Op.Retain(length - offset - oldText.length)
      return Operation(listOf(Op.Retain(offset)) + (if (deleteFirst) replace else replace.reversed()) + rest)
    }
  }
}

/** Drops empty parts and merges neighbours of one kind. */
fun Operation.normalizeHard(): Operation = Operation(ops.fold(emptyList()) { done, op ->
  val last = done.lastOrNull()
  when {
    op == Op.Retain(0) || op == Op.Delete("") || op == Op.Insert("") -> done
    last is Op.Retain && op is Op.Retain -> done.dropLast(1) + Op.Retain(last.length + op.length)
    last is Op.Delete && op is Op.Delete -> done.dropLast(1) + Op.Delete(last.text + op.text)
    last is Op.Insert && op is Op.Insert -> done.dropLast(1) + Op.Insert(last.text + op.text)
    else -> done + op
  }
})
