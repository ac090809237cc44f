// Stand-in for the host editor's logger (see README): the served kotlin-logging KLogger, an slf4j Logger.
package fleet.util.logging

typealias KLogger = mu.KLogger
