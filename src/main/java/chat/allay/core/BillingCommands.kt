package chat.allay.core

import chat.allay.core.tools.TimeZones
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.ZoneId

/**
 * Chat commands for payment links, the admin panel, license status, language info and error hints.
 * Network work runs on the IO dispatcher and replies are delivered on the main thread.
 */
class BillingCommands
(
	private val platform: Platform,
	private val config: Config,
	private val locales: Locales,
	private val billing: Billing,
	private val setup: AdminSetup,
	private val credentials: Credentials,
	private val zones: TimeZones,
	private val scope: CoroutineScope,
) {

	fun link(sender: Audience) {

		val lang = locales.of(sender)

		// A BYOK setup gets no payment link, and nothing is logged or requested.
		if (credentials.byok) { lang.send(sender, "billing.link.byok"); return }

		platform.log.info("${sender.name} asked for a payment link")

		// Read here, before the request moves off the calling thread.
		val motd = platform.motd

		request(sender) {

			val claim = billing.link(motd)
			if (!claim.billing) return@request listOf(Reply(lang.text("billing.no_billing")))

			// Only an https URL is accepted. A missing URL or any other scheme becomes
			// PARSE_ERROR, which the request turns into an error line.
			val url = claim.pay_url?.takeIf { it.startsWith("https://") }
				?: throw ApiErrorException(ApiError("PARSE_ERROR", "no pay_url"))

			buildList {
				// A license in the claim means it was just created
				if (claim.license != null) {
					platform.log.info("A new license is saved in license.key")
					add(Reply(lang.text("billing.link.created")))
				}
				add(Reply(lang.text("billing.link.ready")))
				// Empty text, so a player sees only the buttons and a console gets the URL line.
				add(Reply("", listOf(open(lang, url), Line.SPACE, copy(lang, url)),
					lang.text("billing.link.url", "url" to url)))
				add(Reply(lang.text("billing.link.once")))
			}
		}
	}

	// Answers with the one-time panel link,
	// or points back to the panel when one already exists
	fun init(sender: Audience) {

		val lang = locales.of(sender)

		platform.log.info("${sender.name} asked for an admin panel link")

		// The link comes as open and copy buttons,
		// with the plain URL as the console form
		request(sender) {
			when (val answer = setup.init()) {

				is AdminInit.Link -> listOf(
					Reply(lang.text("admin.init.ready")),
					Reply("", listOf(panel(lang, answer.url), Line.SPACE, copyLink(lang, answer.url)),
						lang.text("admin.init.url", "url" to answer.url)),
					Reply(lang.text("admin.init.once")),
				)

				is AdminInit.Recovery -> listOf(
					Reply(lang.text("admin.init.recover")),
					Reply("", listOf(panel(lang, answer.url), Line.SPACE, copyLink(lang, answer.url)),
						lang.text("admin.init.url", "url" to answer.url)),
					Reply(lang.text("admin.init.recover_once")),
				)

				// Without a panel link there is nothing to click,
				// so no link line is printed
				is AdminInit.Exists -> listOfNotNull(
					Reply(lang.text("admin.init.exists")),
					answer.url?.let {
						Reply("", listOf(panel(lang, it)), lang.text("admin.init.url", "url" to it))
					},
				)

				AdminInit.NotSelfHosted -> listOf(Reply(lang.text("admin.init.hosted")))

				AdminInit.Unsupported -> listOf(Reply(lang.text("admin.init.unsupported")))
			}
		}
	}

	// The local BYOK config is shown as is, and the hosted
	// subscription is fetched from the billing service
	fun status(sender: Audience) {

		val lang = locales.of(sender)

		val provider = config.provider

		if (provider.byok) {

			// The key and the token are masked
			request(sender, keepOpen = true) {

				// An empty model means the service's default model.
				val model = provider.model.ifEmpty { lang.text("billing.status.default_model") }
				val search = provider.searchModel.ifEmpty { lang.text("billing.status.no_search") }
				val key = if (provider.apiKey.isEmpty()) lang.text("billing.status.no_key")
					else lang.text("billing.status.key", "key" to Secrets.mask(provider.apiKey))

				listOfNotNull(
					Reply(lang.text("billing.status.header")),
					Reply(lang.text("billing.status.byok")),
					Reply(lang.text("billing.status.base_url", "url" to provider.baseUrl)),
					Reply(lang.text("billing.status.model", "model" to model)),
					Reply(lang.text("billing.status.search_model", "model" to search)),
					Reply(key),
					credentials.token
						?.let { Reply(lang.text("billing.status.token", "token" to Secrets.mask(it))) }
						// Without a token, the license id stands in
						?: billing.license.id?.let { Reply(lang.text("billing.status.identity", "id" to it)) },
				)
			}

			// Stops the hosted path from also running.
			return
		}

		// The zone and the license are read before the request runs
		val zone = zone(sender)
		val license = billing.license

		request(sender, keepOpen = true) {

			val head = listOfNotNull(
				Reply(lang.text("billing.status.header")),
				credentials.token?.let {
					Reply(lang.text("billing.status.token", "token" to Secrets.mask(it)))
				},
				Reply(lang.text("billing.status.hosted")),
			)

			// A file that holds no license is reported as broken
			if (license.broken)
				// The header built above is dropped, and the request's error handling answers with
				// the broken-file line alone.
				throw ApiErrorException(ApiError("LICENSE_FILE_BROKEN",
					"license.key holds no license"))

			// Without a local license, a fetched status is only kept
			// when the service takes no payments, and a failure is ignored
			val status = when {
				// A failure is swallowed only when there is no local license. With a license,
				// errors reach the request's error handling.
				license.read() == null ->
					runCatching { billing.status() }.getOrNull()?.takeIf { !it.billing }
				else -> billing.status()
			}

			val body = when {
				// The service does not take payments,
				// so there is no plan to show
				status?.billing == false -> listOf(Reply(lang.text("billing.no_billing")))

				// No license: an old key, if any, and the link button
				status == null -> buildList {

					provider.legacyKey?.let {
						add(Reply(lang.text("billing.status.legacy_key", "key" to Secrets.mask(it))))
					}

					add(Reply(lang.text("billing.status.no_license"),
						listOf(Line.SPACE, linkButton(lang))))
				}

				else -> subscription(lang, status, license, zone)
			}

			head + body
		}
	}

	// Dates are shown in the viewer's zone
	private fun subscription(
		lang: Lang,
		status: LicenseStatus,
		license: License,
		zone: ZoneId,
	) = buildList {

		add(Reply(lang.text("billing.status.license",
			"id" to (status.license_id ?: license.id ?: "?"))))

		add(Reply(lang.text(
			if (status.linked) "billing.status.linked" else "billing.status.not_linked")))

		add(Reply(lang.text(
			if (status.active) "billing.status.active" else "billing.status.inactive")))

		val until = BillingDates.format(lang, status.paid_until, zone)
		val plan = status.plan

		// The plan line needs both a plan and a date that formats. If either is missing, the
		// subscription counts as unpaid.
		if (plan != null && until != null) {

			// A plan without its own translation shows its raw name
			val name = "billing.plans.$plan".let {
				if (lang.has(it)) lang.text(it) else null
			} ?: plan

			add(Reply(lang.text("billing.status.plan", "plan" to name, "date" to until)))
			add(Reply(lang.text(
				if (status.renews) "billing.status.renews" else "billing.status.no_renew")))

		} else {
			add(Reply(lang.text("billing.status.unpaid")))
		}

		// Quota is shown only for an active subscription.
		status.quota?.takeIf { status.active }?.let {
			add(Reply(lang.text("billing.status.quota", "bar" to QuotaBar.render(it.used_percent))))

			// Rounded for display
			val used = QuotaBar.percent(it.used_percent)
			val refills = BillingDates.format(lang, it.resets_at, zone)

			add(Reply(if (refills == null) lang.text("billing.status.quota_used_no_reset", "percent" to used)
				else lang.text("billing.status.quota_used", "percent" to used, "date" to refills)))
		}
	}

	// Shows which language a player gets and why
	fun locale(sender: Audience, name: String?) {

		val lang = locales.of(sender)

		// A named player is found only while the sender can see them,
		// with no name the sender is the target
		val target = name?.let { platform.player(it)?.takeIf { p -> platform.visible(sender, p) } }
			?: (sender as? PlayerAudience)?.takeIf { name == null }

		if (target == null) {
			// With no name, only a console gets here, since a player would be its own target.
			if (name == null) lang.send(sender, "locale.usage")
			else lang.send(sender, "locale.not_found", "player" to name)
			return
		}

		val choice = locales.explain(target)
		val unknown = lang.text("locale.unknown")

		lang.send(sender, "locale.info",
			"player" to target.name,
			"language" to choice.code,
			"reason" to lang.text("locale.reason.${choice.source}"))

		lang.send(sender, "locale.details",
			"country" to (choice.country ?: unknown),
			"client" to choice.client,
			"sources" to choice.sources.joinToString(" → "))
	}

	// Adds an admin-only hint for a known error code
	fun hint(sender: Audience, error: Throwable) {

		// Non-admins get no hint at all.
		if (!sender.can("allay.admin")) return

		// Only API errors that carry a code get a hint.
		val code = (error as? ApiErrorException)?.apiError?.code ?: return

		val lang = locales.of(sender)
		val provider = config.provider

		val hint = when {

			code in ErrorCodes.TOKEN ->
				Reply(lang.text("billing.hint.$code"))

			// In hosted mode this code skips this branch and is checked against the later sets.
			code == "LICENSE_REQUIRED" && provider.byok ->
				Reply(lang.text("billing.hint.identity"))

			code == "LICENSE_INVALID" ->
				Reply(lang.text("billing.hint.LICENSE_INVALID"))

			code in ErrorCodes.SUBSCRIPTION -> Reply(
				lang.text("billing.hint.subscription"),
				listOf(Line.SPACE, linkButton(lang)),
				"/allay link",
			)

			code in ErrorCodes.PROVIDER -> Reply(lang.text("billing.hint.$code",
				"key" to Secrets.mask(provider.apiKey.ifEmpty { provider.legacyKey ?: "" }),
				"model" to provider.model.ifEmpty { lang.text("billing.status.default_model") },
				"url" to provider.baseUrl,
			))

			// Codes without a hint add nothing
			else -> return
		}

		show(sender, hint)
	}

	// The player's own zone, then the configured one, then UTC
	fun zone(sender: Audience): ZoneId =
		sender.uuid?.let { TimeZones.parse(zones.of(it)) }
			?: TimeZones.parse(config.time.zone)
			?: ZoneId.of("UTC")

	// Runs /allay link
	fun linkButton(lang: Lang, key: String = "billing.hint.link") =
		button(lang.text(key), lang.text("billing.notice.renew_hover"),
			Line.Click.Run("/allay link"))

	private fun open(lang: Lang, url: String) =
		button(lang.text("billing.link.pay"), lang.text("billing.link.pay_hover"),
			Line.Click.Open(url))

	private fun panel(lang: Lang, url: String) =
		button(lang.text("admin.init.open"), lang.text("admin.init.open_hover"),
			Line.Click.Open(url))

	private fun copyLink(lang: Lang, url: String) =
		button(lang.text("admin.init.copy"), lang.text("admin.init.copy_hover"),
			Line.Click.Copy(url))

	private fun copy(lang: Lang, url: String) =
		button(lang.text("billing.link.copy"), lang.text("billing.link.copy_hover"),
			Line.Click.Copy(url))

	private fun button(text: String, hover: String, click: Line.Click) =
		Line.Button(Legacy.color(text), Legacy.color(hover), click)

	// One delivery rule for every reply, so a line with
	// buttons never reaches a console that has no button
	internal fun show(sender: Audience, reply: Reply) {

		if (sender is PlayerAudience) {
			// A reply with neither text nor buttons sends nothing to a player.
			val lead = if (reply.text.isEmpty()) emptyList()
				else listOf<Line.Part>(Line.Text(Legacy.color(reply.text)))
			if (lead.isNotEmpty() || reply.buttons.isNotEmpty())
				sender.send(Line(lead + reply.buttons))
		} else {
			// A console gets the text and the console form of the buttons
			listOfNotNull(reply.text.takeIf { it.isNotEmpty() }, reply.console)
				.joinToString(" ").takeIf { it.isNotEmpty() }
				?.let { sender.send(Legacy.color(it)) }
		}
	}

	// Shows a multi-line answer as a window, the first reply as its title
	internal fun window(player: PlayerAudience, replies: List<Reply>) {

		val lang = locales.of(player)
		// Any button in the answer adds a single pay action. The window shows only the text of
		// each reply, never its buttons.
		val paid = replies.any { it.buttons.isNotEmpty() }

		// The caller only opens a window for more than one reply, so first() always has an
		// element.
		val title = replies.first().text
		// Replies with only buttons have empty text and are left out of the body.
		val body: List<String> =
			replies.drop(1).map { it.text }.filter { it.isNotEmpty() }

		val actions: List<Window.Button> =
			if (paid) listOf(Window.button(lang, "billing.status.pay", "billing.notice.renew_hover", "/allay link"))
			else emptyList()

		player.show(Window(
			title = title,
			paragraphs = body,
			buttons = actions,
			columns = 1,
			maxWidth = 400,
			exit = Window.button(lang, "windows.back", "windows.back_hover", "/allay"),
		))
	}

	// A reply line, its buttons, and the text a console gets instead
	class Reply(val text: String, val buttons: List<Line.Part> = emptyList(), val console: String? = null)

	// keepOpen lets a player's multi-line answer open as a window. Otherwise each reply is sent as
	// a line.
	private fun request(sender: Audience, keepOpen: Boolean = false, block: suspend () -> List<Reply>) {

		val lang = locales.of(sender)

		// Requests block, so they run off the main thread
		scope.launch(Dispatchers.IO) {

			// Only Exceptions become replies. Other Throwables escape the coroutine.
			val replies = try {
				block()
			} catch (error: ApiErrorException) {
				// A 404 status wins over any error code.
				listOf(Reply(when (error.apiError.statusCode) {
					// The service has no billing
					404 -> lang.text("billing.unsupported")
					else -> {
						when(error.apiError.code) {
							"LICENSE_INVALID" ->
								lang.text("billing.license_invalid")
							"LICENSE_FILE_BROKEN" ->
								lang.text("billing.license_broken")
							else -> credentials.scrub(ErrorHandler.message(lang, error.apiError, zone(sender)))
						}
					}
				}))
			} catch (error: Exception) {
				// The error text may carry a token, so it is scrubbed before logging
				platform.log.warning("License request failed: ${credentials.scrub(error.toString())}")
				listOf(Reply(ErrorHandler.message(lang, error)))
			}

			// Replies go out on the main thread
			platform.scheduler.main {
				// Multi-line answers may open as a window
				if (keepOpen && sender is PlayerAudience && replies.size > 1) window(sender, replies)
				else replies.forEach { show(sender, it) }
			}
		}
	}
}
