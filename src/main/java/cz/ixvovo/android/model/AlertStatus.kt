/*
 * Holds three mutable alert flags, each false until set, with a toString that lists all three.
 */
package cz.ixvovo.android.model

class AlertStatus {
    var created: Boolean = false
    var canCreate: Boolean = false
    var active: Boolean = false

    override fun toString(): String {
        return "AlertStatus{created=$created,canCreate=$canCreate,active=$active}"
    }
}
