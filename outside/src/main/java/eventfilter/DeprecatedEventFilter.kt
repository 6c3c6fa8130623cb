package eventfilter

import settings.ConfigRepository
import settings.JsonUtil
import org.json.JSONObject
import task.TaskHolder
import analytics.AnalyticsEvent

/**
 * Strip or drop deprecated events and params based on remote configuration.
 *
 * Remote config example:
 * { "eventA": {"is_deprecated_event": true }, "eventB": {"deprecated_param": ["paramA", "paramB"]} }
 *
 * Rules:
 * - Event with is_deprecated_event that is true: the event will be removed from the reported events
 * - Event with deprecated_param: deprecated params in the event will be removed.
 */
object DeprecatedEventFilter {
    /**
     * Until enable() runs, both filter methods return without changing anything.
     */
    private var initialized = false
    private val rules = ArrayList<DeprecatedEventRule>()
    private val deprecatedEvents: HashSet<String> = HashSet()

    class DeprecatedEventRule(val eventName: String, // Event name
                              var deprecateParams: List<String>) // The deprecated params

    @JvmStatic
    fun enable() {
        // The flag is set before loading, so filtering stays on even if no config exists. With no
        // rules, nothing is removed.
        initialized = true
        loadConfig()
    }

    /**
     * Synchronized keeps reloads from running at the same time. Readers take no lock, so they work
     * on copies.
     */
    @Synchronized
    private fun loadConfig() {
        try {
            // A missing config or null body leaves the current rules unchanged.
            val strips = ConfigRepository.load(TaskHolder.configKey(), false)
                ?: return
            val body = strips.body ?: return
            if (body.isNotEmpty()) {
                val json = JSONObject(body)
                // Rules are cleared only after the body has parsed as a JSON object.
                rules.clear()
                val iterator = json.keys()
                while (iterator.hasNext()) {
                    val eventName = iterator.next()
                    // getJSONObject throws on a non-object value. The catch then drops the
                    // remaining entries and keeps the rules parsed so far.
                    val eventJson = json.getJSONObject(eventName)
                    eventJson?.also {
                        // A deprecated event gets no param rule, so its deprecated_param list is
                        // ignored.
                        if (eventJson.optBoolean("is_deprecated_event")) {
                            // Parse deprecated event
                            deprecatedEvents.add(eventName)
                        } else {
                            // Parse deprecated param
                            val array = eventJson.optJSONArray("deprecated_param")
                            // Without deprecated_param the rule holds an empty list and strips
                            // nothing.
                            val rule = DeprecatedEventRule(eventName, ArrayList())
                            if (array != null) {
                                rule.deprecateParams = JsonUtil.toStringList(array)
                            }
                            rules.add(rule)
                        }
                    }

                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Strip deprecated params from the event parameters.
     *
     * @param parameters Event parameters
     * @param eventName Event name
     */
    @JvmStatic
    fun stripDeprecatedParams(parameters: MutableMap<String, String>, eventName: String) {
        if (!initialized) {
            return
        }
        // Iterating over a copy of the keys lets entries be removed without a
        // ConcurrentModificationException.
        var params = ArrayList(parameters.keys)
        // The copy of the rules guards against a reload running during the loop.
        for (rule in ArrayList(rules)) {
            if (rule.eventName == eventName) {
                for (param in params) {
                    if (rule.deprecateParams.contains(param)) {
                        parameters.remove(param)
                    }
                }
            }
        }
    }

    /**
     * Remove deprecated events from the event list.
     *
     * @param events Event list
     */
    @JvmStatic
    fun removeDeprecatedEvents(events: MutableList<AnalyticsEvent>) {
        if (!initialized) {
            return
        }
        // Events are removed in place, so the caller's list itself changes.
        var iterator: MutableIterator<AnalyticsEvent> = events.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            if (deprecatedEvents.contains(event.name)) {
                iterator.remove()
            }
        }
    }

}
