/*
 * How an event combines its rule sets' scores into the event score; text is the label shown and
 * exported.
 */
package ai.advance.jumei.enums

enum EventScoreOperator {
    MAX("max"), MIN("min"), SUM("sum"), AVERAGE("average")

    final String text

    EventScoreOperator(String text) {
        this.text = text
    }
}
