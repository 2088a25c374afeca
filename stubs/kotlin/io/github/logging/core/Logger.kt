// Stand-in for the logging library io.github.logging.core, which no registry here serves:
// the members the module calls, writing one line per message to the console.
package io.github.logging.core

object Logger {
    /** Debug message. */
    fun b(message: String, throwable: Throwable? = null, tag: String = "") = log("D", message, throwable, tag)

    /** Error message. */
    fun c(message: String, throwable: Throwable? = null, tag: String = "") = log("E", message, throwable, tag)

    fun info(message: String, throwable: Throwable? = null, tag: String = "") = log("I", message, throwable, tag)

    fun error(message: String, error: Throwable? = null, tag: String = "") = log("E", message, error, tag)

    private fun log(level: String, message: String, throwable: Throwable?, tag: String) {
        val out = if (level == "E") System.err else System.out
        out.println("$level/$tag: $message")
        throwable?.printStackTrace(out)
    }
}
