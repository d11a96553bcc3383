/*
 * Tests WaterfallApiCircuitBreaker with a WaterfallApi that returns queued responses and counts
 * its calls, and a WaterfallCache held in a map. With the configuration (1, [503], 200), a 200
 * answer is cached for its placement and a 500 is passed on. Two 503s open the circuit, and while
 * it is open the breaker answers from the cache, or with 999 when nothing is cached, without
 * calling the api. After a 600 ms wait it calls the back end again, and a failure opens the
 * circuit again.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class WaterfallApiCircuitBreakerTest {
    private fun request(placementId: String) =
        Gson().fromJson("""{"placement_id": "$placementId", "type": "interstitial"}""", WaterfallRequestDTO::class.java)

    private val waterfall = WaterfallResponseDTO("waterfall", "request", null, 0, null, emptyList(), null, emptyMap())
    private val answers = ArrayDeque<Response<WaterfallResponseDTO>>()
    private var calls = 0

    private val api = object : WaterfallApi {
        // removeFirst throws on an empty queue, so the breaker must not make more calls than there
        // are answers queued.
        override suspend fun find(waterfallRequestDTO: WaterfallRequestDTO) = answers.removeFirst().also { calls++ }
        // findX3m forwards to find, so either path takes an answer from the queue and counts as a
        // call.
        override suspend fun findX3m(waterfallRequestDTO: WaterfallRequestDTO, placementId: String, adtype: String) = find(waterfallRequestDTO)
    }

    private val cache = object : WaterfallCache {
        val saved = mutableMapOf<String, WaterfallResponseDTO>()
        override suspend fun get(placementId: String) = saved[placementId]
        override suspend fun save(placementId: String, waterfall: WaterfallResponseDTO) { saved[placementId] = waterfall }
        override suspend fun clean() = saved.clear()
    }

    private fun failure(code: Int) = Response.error<WaterfallResponseDTO>(code, "".toResponseBody())

    @Test
    fun `more listed errors than the threshold open the circuit, which serves the cache until it is tried again`() = runBlocking {
        val breaker = WaterfallApiCircuitBreaker(api, cache, CoroutineDispatchers(), CircuitBreakerConfigurationDTO(1, listOf(503), 200))
        answers.addAll(listOf(Response.success(waterfall), failure(500), failure(503), failure(503), failure(500)))
        // The four calls take the answers 200, which is cached for "cached", then 500, 503 and
        // 503.
        val codes = List(4) { breaker.find(request("cached")).code() }
        assertEquals(listOf(200, 500, 503, 503), codes)

        assertEquals(waterfall, breaker.find(request("cached")).body())
        // While the circuit is open, a placement with nothing cached gets code 999.
        assertEquals(999, breaker.find(request("never-loaded")).code())
        // The count is still 4, because the two open-circuit answers never reached the api. The
        // fifth queued answer, a 500, is still waiting.
        assertEquals(4, calls)

        // Once open for its time the circuit tries the back end again, and a failure opens it again.
        Thread.sleep(600)
        // The fifth queued answer, the 500, is returned and opens the circuit again. The next find
        // is then served from the cache, and the count stays at 5.
        assertEquals(500, breaker.find(request("cached")).code())
        assertEquals(waterfall, breaker.find(request("cached")).body())
        assertEquals(5, calls)
    }
}
