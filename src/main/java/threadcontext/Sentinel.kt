package threadcontext

/**
 * A named marker object, compared by identity; its name is what it prints.
 */
class Sentinel(@JvmField val symbol: String) {
    override fun toString(): String = "<$symbol>"
}
