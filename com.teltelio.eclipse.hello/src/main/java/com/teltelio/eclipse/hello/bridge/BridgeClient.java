/*
 * Links the workbench to a remote bridge service through signed HTTP. Pairing registers a device
 * key. Starting a session then polls every two seconds for requests, and each one is answered with
 * encrypted JSON about the open text editors, workspace problem markers or ATC runs. Proposals and
 * links arrive encrypted to a fresh per-session RSA key and are checked for freshness and repeats.
 * They are then shown for review, written straight into an editor buffer, or handed to the link
 * handler. The poll thread and the SWT UI thread share the volatile mode flags, and all workbench
 * access is moved onto the UI thread with syncExec or asyncExec.
 */
package com.teltelio.eclipse.hello.bridge;

import com.teltelio.eclipse.hello.crypto.JweEnvelope;
import com.teltelio.eclipse.hello.crypto.JweReader;
import com.teltelio.eclipse.hello.crypto.PinnedRecipientKey;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Singleton reached through get(). Pairing must succeed once, in this run or an earlier one,
 * before start() can find a device identity.
 */
public final class BridgeClient {
	private static final BridgeClient INSTANCE = new BridgeClient();
	private static final String BASE = "https://bridge.example/device-api?action=";
	/**
	 * Expected SHA-256 hex of the recipient key, passed to PinnedRecipientKey.fromPem together
	 * with the recipient PEM resource.
	 */
	private static final String RECIPIENT_PIN = "49f56554314508c7297ea5d0dcc8a8ad8e77a31a549693706a769e73f7492edb";
	/**
	 * Expected lowercase SHA-256 hex of the signing key's SPKI bytes, compared in loadPinnedKeys
	 * before any response signature is trusted.
	 */
	private static final String SERVER_PIN = "a82e5e5a6dc9b40c6edcf54b4dead922a2b90dbe420d0fc6c4524a7688f247dc";
	/**
	 * The three marks are appended to window titles in this order, and updateTitles strips them in
	 * reverse order.
	 */
	private static final String TITLE_MARK = " [Bridge Codex: LESEN AKTIV]";
	private static final String FAST_MARK = " [LINKS/VORSCHLAG OHNE FRAGE]";
	private static final String DIRECT_MARK = " [DIREKTUEBERNAHME AKTIV]";
	/**
	 * Only bounds connecting; each request also gets an 8 second overall timeout in send().
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	/**
	 * One daemon thread runs polls, the stop notice and delivery retries one after another, so a
	 * retry never overlaps a poll, and the thread does not keep the JVM alive at exit.
	 */
	private final ScheduledExecutorService scheduler =
			Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "Bridge Codex bridge poll");
				t.setDaemon(true);
				return t;
			});
	/**
	 * Keyed by part identity, so a part keeps the same 32-character id across list, read and
	 * proposal calls. It is touched only from code running on the UI thread.
	 */
	private final Map<IEditorPart, String> editorIds = new IdentityHashMap<>();
	private final AtcRuns atcRuns = new AtcRuns();
	/**
	 * Written by start/stop and the setters, and read from both the poll thread and the UI thread
	 * without locking, hence volatile.
	 */
	private volatile boolean active;
	private volatile boolean skipConfirmations;
	private volatile boolean directApply;
	private ScheduledFuture<?> polling;
	private PublicKey serverPublic;
	private PublicKey recipientPublic;
	private PrivateKey devicePrivate;
	private String deviceId;
	/**
	 * Null outside a session, which makes late proposals get rejected and late links get ignored.
	 */
	private volatile PrivateKey proposalPrivate;
	/**
	 * Holds request ids of proposals and links already handled, so a repeat in a later poll is
	 * dropped. Cleared on every start and stop.
	 */
	private final Set<String> seenProposals = ConcurrentHashMap.newKeySet();

	/**
	 * The id is the editorIds value and text is the part itself or its ITextEditor adapter.
	 */
	private record Editor(String id, IEditorPart part, ITextEditor text) {}

	private BridgeClient() {}
	public static BridgeClient get() { return INSTANCE; }
	public boolean isActive() { return active; }
	/**
	 * Both modes count only during an active session, so a stale flag cannot take effect after
	 * stop().
	 */
	public boolean skipsConfirmations() { return active && skipConfirmations; }
	public boolean directlyApplies() { return active && directApply; }

	/**
	 * Changing a mode requires an active session. syncExec makes the title mark visible before the
	 * method returns.
	 */
	public void setDirectApply(boolean enabled) {
		if (!active) throw new IllegalStateException("Bitte zuerst den Codex-Lesezugriff starten.");
		directApply = enabled;
		Display.getDefault().syncExec(this::updateTitles);
	}

	public void setSkipConfirmations(boolean enabled) {
		if (!active) throw new IllegalStateException("Bitte zuerst den Codex-Lesezugriff starten.");
		skipConfirmations = enabled;
		Display.getDefault().syncExec(this::updateTitles);
	}

	public static String recipientFingerprint() { return RECIPIENT_PIN; }
	public static String serverFingerprint() { return SERVER_PIN; }

	/**
	 * Needs the pinned keys first, because send() verifies the server signature even on this
	 * unsigned init call. The device id and key are kept only after a well-formed reply, and the
	 * 8-digit code is returned for the user to confirm on the service side.
	 */
	public synchronized String pair() throws Exception {
		if (active) throw new IllegalStateException("Lesezugriff vor einer erneuten Kopplung stoppen.");
		loadPinnedKeys();
		KeyPair keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		String publicKey = "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keyPair.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----";
		// Unsigned because no device id exists yet. The body is the new Ed25519 public key as PEM
		// with 64-character Base64 lines.
		HttpResponse<String> response = send("POST", "init", publicKey, null, null);
		if (response.statusCode() != 200) throw new IllegalStateException("Kopplung nicht erreichbar");
		// split drops trailing empty strings, so a reply of "id\ncode\n" still yields exactly two
		// fields.
		String[] data = response.body().split("\\n");
		if (data.length != 2 || !data[0].matches("[A-Za-z0-9_-]{24}") || !data[1].matches("[0-9]{8}")) {
			throw new IllegalStateException("Ungueltige Kopplungsantwort");
		}
		// Stored with encryption set to true, so loadDevice can rebuild the identity after a
		// restart without pairing again.
		ISecurePreferences node = SecurePreferencesFactory.getDefault().node("com.teltelio.eclipse.hello/bridge");
		node.put("deviceId", data[0], true);
		node.put("devicePrivate", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()), true);
		deviceId = data[0];
		devicePrivate = keyPair.getPrivate();
		return data[1];
	}

	/**
	 * Calling it again while active does nothing. Each session gets a new 3072-bit RSA key whose
	 * public half is sent after "start\n". Only its private half can decrypt the session's
	 * proposals and links.
	 */
	public synchronized void start() throws Exception {
		if (active) return;
		skipConfirmations = false;
		directApply = false;
		loadPinnedKeys();
		loadDevice();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(3072);
		KeyPair proposalKeys = generator.generateKeyPair();
		String proposalPublic = "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(proposalKeys.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----";
		// A non-200 reply is read as the pairing not yet confirmed, and the session stays
		// inactive.
		HttpResponse<String> response = send("POST", "session", "start\n" + proposalPublic, deviceId, devicePrivate);
		if (response.statusCode() != 200) throw new IllegalStateException("Geraet noch nicht gekoppelt. Code auf der Access-Seite bestaetigen und erneut starten.");
		// Set before polling is scheduled so the first poll, which runs immediately, does not
		// return early.
		active = true;
		proposalPrivate = proposalKeys.getPrivate();
		seenProposals.clear();
		// asyncExec, because start() may run on a worker thread while the UI thread waits for
		// this lock, for example in stop().
		Display.getDefault().asyncExec(this::updateTitles);
		// With a fixed delay, the next poll starts two seconds after the previous one finishes,
		// however long that one took.
		polling = scheduler.scheduleWithFixedDelay(this::pollSafely, 0, 2, TimeUnit.SECONDS);
	}

	/**
	 * Flags are cleared first so that a poll or proposal already in progress sees the session as
	 * stopped and sends nothing further.
	 */
	public synchronized void stop() {
		active = false;
		skipConfirmations = false;
		directApply = false;
		proposalPrivate = null;
		seenProposals.clear();
		atcRuns.clear();
		// cancel(false) lets a poll that is already running finish rather than interrupting it
		// mid-request.
		if (polling != null) polling.cancel(false);
		Display.getDefault().syncExec(this::updateTitles);
		// The stop notice is queued on the scheduler so the caller, often the UI thread, does not
		// block on the network, and so it runs after any current poll. It is dropped when a new
		// session has started in the meantime, and it holds the lock so that no start slips
		// between that check and the notice.
		if (deviceId != null && devicePrivate != null) {
			scheduler.execute(() -> {
				synchronized (this) {
					if (active) return;
					try { send("POST", "session", "stop", deviceId, devicePrivate); }
					catch (Exception ignored) {}
				}
			});
		}
	}

	/**
	 * Each body line is either a tagged proposal or link (P, A or L with three tab-separated
	 * fields) or a request whose first field is a 36-character id. Any exception ends the whole
	 * cycle silently, so the rest of that body is skipped.
	 */
	private void pollSafely() {
		if (!active) return;
		try {
			HttpResponse<String> response = send("GET", "poll", "", deviceId, devicePrivate);
			if (response.statusCode() != 200) return;
			for (String line : response.body().split("\\n")) {
				if (line.isBlank() || !active) continue;
				// The limit of -1 keeps trailing empty fields, so "id\tread\t" gives three parts
				// with an empty editor id.
				String[] parts = line.split("\\t", -1);
				if (parts.length == 3 && "P".equals(parts[0])) { receiveProposal(parts[1], parts[2], false); continue; }
				if (parts.length == 3 && "A".equals(parts[0])) { receiveProposal(parts[1], parts[2], true); continue; }
				if (parts.length == 3 && "L".equals(parts[0])) { receiveOpenLink(parts[1], parts[2]); continue; }
				// Matches any 36 characters from hex digits and hyphens, the shape of a UUID
				// string.
				if (parts.length < 2 || !parts[0].matches("[a-f0-9-]{36}")) continue;
				String payload = capture(parts);
				if (payload == null || !active) continue;
				byte[] plain = payload.getBytes(StandardCharsets.UTF_8);
				// The limit is on UTF-8 bytes. A read of 600,000 two-byte characters is 1,200,000
				// bytes, so it is replaced by a too_large error.
				if (plain.length > 1048576) plain = error(parts[0], "too_large").getBytes(StandardCharsets.UTF_8);
				String encrypted = JweEnvelope.encrypt(plain, recipientPublic);
				send("POST", "respond/" + parts[0], encrypted, deviceId, devicePrivate);
			}
			// Reached only when the whole body was handled without an exception.
			Display.getDefault().asyncExec(this::updateTitles);
		} catch (Exception ignored) {}
	}

	/**
	 * Returns null when the display is gone, the session stopped, or the command is unknown, and
	 * pollSafely then sends no response at all. Every branch runs inside one syncExec because
	 * workbench objects must be used on the UI thread.
	 */
	private String capture(String[] parts) {
		final String[] out = new String[1];
		Display display = Display.getDefault();
		if (display.isDisposed()) return null;
		// The lambda cannot assign a local variable, so the result is passed out through the
		// one-element array.
		display.syncExec(() -> {
			if (!active) return;
			String requestId = parts[0];
			if (parts.length == 2 && "problems".equals(parts[1])) {
				out[0] = captureProblems(requestId);
				return;
			}
			if (parts.length == 3 && ("atc-status".equals(parts[1]) || "atc-results".equals(parts[1]))) {
				out[0] = captureAtc(requestId, parts[1], parts[2]);
				return;
			}
			// Computed once here and shared by the atc-start, list and read branches below.
			List<Editor> editors = openEditors();
			if (parts.length == 3 && "atc-start".equals(parts[1])) {
				for (Editor editor : editors) {
					if (editor.id.equals(parts[2])) {
						// A 36-character id-shaped result is taken as a run id. Anything else is
						// passed through as the error reason.
						String result = atcRuns.start(editor.part);
						out[0] = result.matches("[a-f0-9-]{36}")
								? "{\"requestId\":" + quote(requestId) + ",\"kind\":\"atc-start\",\"runId\":" + quote(result) + "}"
								: error(requestId, result);
						return;
					}
				}
				out[0] = error(requestId, "editor_closed_or_unreadable");
				return;
			}
			if (parts.length == 2 && "list".equals(parts[1])) {
				StringBuilder json = new StringBuilder("{\"requestId\":").append(quote(requestId)).append(",\"kind\":\"list\",\"items\":[");
				for (Editor editor : editors) {
					// A comma goes before every item except the first, which directly follows '['.
					if (json.charAt(json.length() - 1) != '[') json.append(',');
					json.append("{\"id\":").append(quote(editor.id))
							.append(",\"title\":").append(quote(editor.part.getTitle()))
							.append(",\"dirty\":").append(editor.part.isDirty())
							.append(",\"editorType\":").append(quote(editor.part.getClass().getName()))
							.append(",\"inputType\":").append(quote(editor.part.getEditorInput().getClass().getName()))
							.append(",\"inputName\":").append(quote(editor.part.getEditorInput().getName()))
							.append(",\"inputTooltip\":").append(quote(editor.part.getEditorInput().getToolTipText()))
							.append(",\"workbenchEditorId\":").append(quote(editor.part.getSite().getId()))
							.append(",\"inputUri\":");
					// getAdapter may return null, and instanceof is then false, so the JSON gets a
					// literal null.
					URI uri = editor.part.getEditorInput().getAdapter(URI.class);
					json.append(uri instanceof URI value ? quote(value.toString()) : "null").append('}');
				}
				out[0] = json.append("]}").toString();
				return;
			}
			// Any other command leaves out[0] null, so nothing is answered.
			if (parts.length != 3 || !"read".equals(parts[1])) return;
			for (Editor editor : editors) {
				if (!editor.id.equals(parts[2])) continue;
				// A null document breaks out to the editor_closed_or_unreadable reply below.
				IDocument document = editor.text.getDocumentProvider().getDocument(editor.part.getEditorInput());
				if (document == null) break;
				String text = document.get();
				out[0] = "{\"requestId\":" + quote(requestId) + ",\"kind\":\"read\",\"editorId\":" + quote(editor.id)
						+ ",\"title\":" + quote(editor.part.getTitle())
						+ ",\"dirty\":" + editor.part.isDirty()
						+ ",\"sha256\":" + quote(sha256(text))
						+ ",\"text\":" + quote(text) + "}";
				return;
			}
			out[0] = error(requestId, "editor_closed_or_unreadable");
		});
		return out[0];
	}

	/**
	 * Collects problem markers and their subtypes from the whole workspace, and refuses outright
	 * above 500 rather than truncating.
	 */
	private String captureProblems(String requestId) {
		try {
			IMarker[] markers = ResourcesPlugin.getWorkspace().getRoot().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			if (markers.length > 500) return error(requestId, "too_many_problems");
			int errors = 0, warnings = 0, infos = 0;
			for (IMarker marker : markers) {
				// A marker with no severity reads as 0. Together with any other value that is
				// neither error nor warning, it is counted under infos.
				int severity = marker.getAttribute(IMarker.SEVERITY, 0);
				if (severity == IMarker.SEVERITY_ERROR) errors++;
				else if (severity == IMarker.SEVERITY_WARNING) warnings++;
				else infos++;
			}
			// The marker scan can take time, so the session is checked again before the JSON is
			// built.
			if (!active) return error(requestId, "session_stopped");
			StringBuilder json = new StringBuilder("{\"requestId\":").append(quote(requestId))
					.append(",\"kind\":\"problems\",\"errors\":").append(errors)
					.append(",\"warnings\":").append(warnings)
					.append(",\"infos\":").append(infos)
					.append(",\"items\":[");
			for (IMarker marker : markers) {
				if (json.charAt(json.length() - 1) != '[') json.append(',');
				appendMarker(json, marker);
			}
			return json.append("]}").toString();
		} catch (CoreException error) {
			return error(requestId, "problems_unavailable");
		}
	}

	/**
	 * A run id unknown to atcRuns yields an error. atc-status returns only the state, while
	 * atc-results also lists the run's markers.
	 */
	private String captureAtc(String requestId, String kind, String runId) {
		String state = atcRuns.status(runId);
		if (state == null) return error(requestId, "atc_run_not_found_in_session");
		StringBuilder json = new StringBuilder("{\"requestId\":").append(quote(requestId))
				.append(",\"kind\":").append(quote(kind))
				.append(",\"runId\":").append(quote(runId))
				.append(",\"status\":").append(quote(state));
		// For results, complete is true only when the state string is exactly job_finished.
		if ("atc-status".equals(kind)) return json.append('}').toString();
		try {
			List<IMarker> markers = atcRuns.markers(runId);
			if (markers.size() > 500) return error(requestId, "too_many_atc_markers");
			json.append(",\"complete\":").append("job_finished".equals(state))
					.append(",\"source\":\"eclipse_problem_markers\",\"items\":[");
			for (IMarker marker : markers) {
				if (json.charAt(json.length() - 1) != '[') json.append(',');
				appendMarker(json, marker);
			}
			return json.append("]}").toString();
		} catch (CoreException error) {
			return error(requestId, "atc_markers_unavailable");
		}
	}

	/**
	 * A missing line number is written as -1, and a missing message or location as an empty
	 * string.
	 */
	private static void appendMarker(StringBuilder json, IMarker marker) throws CoreException {
		json.append("{\"severity\":").append(marker.getAttribute(IMarker.SEVERITY, 0))
				.append(",\"message\":").append(quote(marker.getAttribute(IMarker.MESSAGE, "")))
				.append(",\"resource\":").append(quote(marker.getResource().getFullPath().toString()))
				.append(",\"line\":").append(marker.getAttribute(IMarker.LINE_NUMBER, -1))
				.append(",\"location\":").append(quote(marker.getAttribute(IMarker.LOCATION, "")))
				.append(",\"markerType\":").append(quote(marker.getType()))
				.append(",\"details\":{");
		// Only descriptive text attributes are passed on, each capped at 8192 characters
		for (Map.Entry<String, Object> entry : marker.getAttributes().entrySet()) {
			String key = entry.getKey().toLowerCase(Locale.ROOT);
			if (!(key.contains("description") || key.contains("detail") || key.contains("longtext")
					|| key.contains("explanation") || key.contains("documentation"))) continue;
			if (!(entry.getValue() instanceof String value) || value.isBlank()) continue;
			// A comma goes before every entry except the first, which directly follows the opening
			// brace of details.
			if (json.charAt(json.length() - 1) != '{') json.append(',');
			json.append(quote(entry.getKey())).append(':').append(quote(value.length() > 8192 ? value.substring(0, 8192) : value));
		}
		json.append("}}");
	}

	/**
	 * Only editors already instantiated are seen, because getEditor(false) does not restore them.
	 * An editor also needs a text editor view whose provider yields a document.
	 */
	private List<Editor> openEditors() {
		List<Editor> editors = new ArrayList<>();
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					IEditorPart part = reference.getEditor(false);
					if (part == null) continue;
					ITextEditor textEditor = part instanceof ITextEditor direct
							? direct : part.getAdapter(ITextEditor.class);
					if (textEditor != null && textEditor.getDocumentProvider() != null
							&& textEditor.getDocumentProvider().getDocument(part.getEditorInput()) != null) {
						// A dashless UUID is 32 lowercase hex characters, which is the editor id
						// format receiveProposal requires.
						String id = editorIds.computeIfAbsent(part, ignored -> UUID.randomUUID().toString().replace("-", ""));
						editors.add(new Editor(id, part, textEditor));
					}
				}
			}
		}
		// Parts no longer listed, such as closed editors, give up their ids.
		editorIds.keySet().retainAll(editors.stream().map(Editor::part).toList());
		return editors;
	}

	/**
	 * Every outcome after the id check is reported back through reportDelivery. Malformed, stale
	 * or undecryptable payloads are reported as invalid_payload.
	 */
	private void receiveProposal(String requestId, String encrypted, boolean applyDirectly) throws Exception {
		// Ids already handled are dropped without a report, so a proposal seen in two polls is
		// processed once.
		if (!requestId.matches("[a-f0-9-]{36}") || seenProposals.contains(requestId)) return;
		PrivateKey key = proposalPrivate;
		// Read once into a local so a concurrent stop() cannot null it between the check and the
		// decryption.
		if (key == null) { rejectProposal(requestId); return; }
		String[] fields;
		try {
			byte[] plain = JweReader.decrypt(encrypted, key);
			fields = new String(plain, StandardCharsets.UTF_8).split("\n", -1);
		} catch (Exception rejected) { rejectProposal(requestId); return; }
		// Expected fields: request id, editor id, base hash, timestamp, summary, suggested text
		if (fields.length != 6 || !requestId.equals(fields[0]) || !fields[1].matches("[a-f0-9]{32}")
				|| !fields[2].matches("[a-f0-9]{64}") || !fields[3].matches("[0-9]{13}")
				|| Math.abs(System.currentTimeMillis() - Long.parseLong(fields[3])) > 120000) {
			// The timestamp must be within 120,000 ms of local time in either direction. One
			// stamped 130 seconds ago gives 130,000 and is rejected.
			rejectProposal(requestId); return;
		}
		String summary;
		String suggestion;
		try {
			summary = new String(Base64.getDecoder().decode(fields[4]), StandardCharsets.UTF_8);
			suggestion = new String(Base64.getDecoder().decode(fields[5]), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException invalid) { rejectProposal(requestId); return; }
		// The summary may have at most 500 characters and the suggestion at most 1,048,576
		// characters after Base64 decoding.
		if (summary.length() > 500 || suggestion.length() > 1048576) { rejectProposal(requestId); return; }
		// Marked as seen before the UI step, so a repeat that arrives while the dialog is pending
		// is ignored.
		seenProposals.add(requestId);
		Display display = Display.getDefault();
		// Without a display, the proposal cannot be shown or applied, so it is reported as
		// ui_error right away.
		if (display.isDisposed()) { reportDelivery(requestId, "ui_error", System.currentTimeMillis() + 110000); return; }
		display.asyncExec(() -> {
			String delivery;
			try {
				delivery = applyDirectly
						? applyProposalDirect(fields[1], fields[2], suggestion)
						: showProposal(fields[1], fields[2], summary, suggestion);
			} catch (RuntimeException failure) {
				delivery = "ui_error";
			}
			String result = delivery;
			// The report makes network calls, so it moves off the UI thread onto the scheduler.
			// The 110 second deadline starts when the UI step finishes.
			scheduler.execute(() -> reportDelivery(requestId, result, System.currentTimeMillis() + 110000));
		});
	}

	/**
	 * Marking the id as seen means each bad proposal is reported only once, even if later polls
	 * send it again.
	 */
	private void rejectProposal(String requestId) {
		seenProposals.add(requestId);
		scheduler.execute(() -> reportDelivery(requestId, "invalid_payload", System.currentTimeMillis() + 110000));
	}

	/**
	 * Retries every two seconds until the server answers 200 or 409, the session stops, or
	 * expiresAt passes. With a 110 second window, that allows at most about 55 attempts, and fewer
	 * when requests are slow.
	 */
	private void reportDelivery(String requestId, String delivery, long expiresAt) {
		if (!active || System.currentTimeMillis() >= expiresAt) return;
		try {
			HttpResponse<String> response = send("POST", "delivery/" + requestId, delivery,
					deviceId, devicePrivate);
			// Any other status, or an exception, falls through to the retry below.
			if (response.statusCode() == 200 || response.statusCode() == 409) return;
		} catch (Exception ignored) {}
		// The retry is queued on the same single thread, so it waits behind any poll in progress.
		scheduler.schedule(() -> reportDelivery(requestId, delivery, expiresAt), 2, TimeUnit.SECONDS);
	}

	/**
	 * Expects four fields: the request id, the literal OPEN_ADT_LINK, a 13-digit millisecond
	 * timestamp within 120 seconds, and a Base64 link. Unlike proposals, a rejected link is
	 * neither marked as seen nor reported, and it does not end the poll.
	 */
	private void receiveOpenLink(String requestId, String encrypted) throws Exception {
		if (!requestId.matches("[a-f0-9-]{36}") || seenProposals.contains(requestId)) return;
		PrivateKey key = proposalPrivate;
		if (key == null) return;
		// A link that cannot be decrypted, such as one sealed to an earlier session's key, is
		// dropped here, so the lines after it in the poll are still handled.
		byte[] plain;
		try {
			plain = JweReader.decrypt(encrypted, key);
		} catch (Exception rejected) { return; }
		String[] fields = new String(plain, StandardCharsets.UTF_8).split("\n", -1);
		if (fields.length != 4 || !requestId.equals(fields[0]) || !"OPEN_ADT_LINK".equals(fields[1])
				|| !fields[2].matches("[0-9]{13}")
				|| Math.abs(System.currentTimeMillis() - Long.parseLong(fields[2])) > 120000) return;
		String link;
		try {
			link = new String(Base64.getDecoder().decode(fields[3]), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException invalid) { return; }
		if (!validAdtLink(link)) return;
		// Marked as seen only after every check passes.
		seenProposals.add(requestId);
		Display display = Display.getDefault();
		if (display.isDisposed()) return;
		display.asyncExec(() -> showOpenLink(link));
		// The acknowledgement is sent once the dialog is queued, not after the user has answered
		// it.
		send("POST", "ack/" + requestId, "", deviceId, devicePrivate);
	}

	/**
	 * Requires at most 2,048 characters, an adt scheme with a 1 to 128 character system name, and
	 * a path under /sap/bc/adt/ with no whitespace, angle brackets, quotes or backslashes. The
	 * parsed URI must also have a host, no user info, no port and no "/../" segment.
	 */
	private static boolean validAdtLink(String link) {
		if (link.length() > 2048 || !link.matches("adt://[A-Za-z0-9._-]{1,128}/sap/bc/adt/[^\\s<>\"'\\\\]+")) return false;
		try {
			URI uri = URI.create(link);
			// java.net.URI leaves the host null for names it cannot parse as host names, such as
			// one containing an underscore, so such links fail here even though they pass the
			// pattern.
			return "adt".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
					&& uri.getPort() == -1 && uri.getRawPath().startsWith("/sap/bc/adt/")
					&& !uri.getPath().contains("/../");
		} catch (IllegalArgumentException invalid) { return false; }
	}

	/**
	 * Runs on the UI thread and checks the session again, since it may have stopped after the link
	 * was queued.
	 */
	private void showOpenLink(String link) {
		if (!active || Display.getDefault().isDisposed()) return;
		URI uri = URI.create(link);
		// The confirmation is skipped only while the session is active and fast mode is on.
		if (!skipsConfirmations() && !MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Bridge.example: ADT-Objekt oeffnen?",
				"Codex moechte einen ADT-Link im registrierten ADT-Linkhandler oeffnen.\n\nSystem: "
						+ uri.getHost() + "\nLink: " + link
						+ "\n\nBitte pruefen, ob der Linkhandler auf dieses Eclipse zeigt. "
						+ "Durch das Oeffnen wird noch kein Quelltext an Codex uebertragen. Jetzt oeffnen?")) {
			return;
		}
		// Program.launch passes the link to the handler the operating system has registered for
		// its scheme, and returns false when none accepts it.
		if (!Program.launch(link)) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Bridge.example: ADT-Link nicht geoeffnet",
					"Kein ADT-Linkhandler gefunden. Bitte die ADT-Linkhandler-Einstellung in Eclipse pruefen.");
		}
	}

	/**
	 * Returns a delivery status for reportDelivery. The value displayed means the review window
	 * was opened, not that the text was applied. Warnings go through asyncExec so the status is
	 * returned without waiting for the user.
	 */
	private String showProposal(String editorId, String baseHash, String summary, String suggestion) {
		if (!active || Display.getDefault().isDisposed()) return "session_stopped";
		Editor target = null;
		for (Editor editor : openEditors()) {
			if (editor.id.equals(editorId)) { target = editor; break; }
		}
		if (target == null) {
			Display.getDefault().asyncExec(() -> MessageDialog.openWarning(
					Display.getDefault().getActiveShell(), "Bridge.example Vorschlag",
					"Der Ziel-Editor ist nicht mehr offen. Vorschlag verworfen."));
			return "editor_closed";
		}
		IDocument document = target.text.getDocumentProvider().getDocument(target.part.getEditorInput());
		// The editor must still hash to the base the proposal was computed from. Any edit since
		// the read gives editor_changed.
		if (document == null || !baseHash.equals(sha256(document.get()))) {
			Display.getDefault().asyncExec(() -> MessageDialog.openWarning(
					Display.getDefault().getActiveShell(), "Bridge.example Vorschlag",
					"Der Editor hat sich seit dem Lesen geaendert. Vorschlag verworfen; bitte erneut lesen."));
			return "editor_changed";
		}
		// The review window is not modal, so the user can keep working in the editor while it is
		// open.
		Shell shell = new Shell(Display.getDefault().getActiveShell(), SWT.SHELL_TRIM);
		shell.setText("Bridge.example Vorschlag: " + target.part.getTitle());
		shell.setLayout(new GridLayout(2, true));
		Label note = new Label(shell, SWT.WRAP);
		note.setText(summary + "\nRechts bearbeiten, dann bewusst in den offenen Editor uebernehmen. "
				+ "Das speichert oder aktiviert nichts in SAP. Ungenutzte Aenderungen rechts verfallen beim Schliessen.");
		note.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		Label currentLabel = new Label(shell, SWT.NONE);
		currentLabel.setText("Aktueller Editor");
		Label proposalLabel = new Label(shell, SWT.NONE);
		proposalLabel.setText("Vorschlag (bearbeitbar)");
		StyledText current = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		current.setText(document.get());
		current.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		StyledText proposed = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		proposed.setText(suggestion);
		proposed.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Button apply = new Button(shell, SWT.PUSH);
		apply.setText("In offenen Editor uebernehmen");
		apply.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// Whether the apply goes ahead is decided only when the button is pressed, which may be
		// long after the window opened.
		apply.addListener(SWT.Selection, event -> {
			// Look the editor up again and check that it is unchanged since the proposal was based on it
			Editor latest = null;
			for (Editor candidate : openEditors()) if (candidate.id.equals(editorId)) { latest = candidate; break; }
			if (latest == null) { MessageDialog.openWarning(shell, "Uebernahme nicht moeglich", "Der Ziel-Editor ist nicht mehr offen."); return; }
			IDocument currentDocument = latest.text.getDocumentProvider().getDocument(latest.part.getEditorInput());
			if (currentDocument == null || !baseHash.equals(sha256(currentDocument.get()))) {
				MessageDialog.openWarning(shell, "Uebernahme nicht moeglich",
						"Der Ziel-Editor wurde seit dem Lesen geaendert. Bitte neu lesen und einen neuen Vorschlag anfordern.");
				return;
			}
			// Read-only editors are refused before any confirmation is asked.
			if (!latest.text.isEditable()) { MessageDialog.openWarning(shell, "Uebernahme nicht moeglich", "Der Ziel-Editor ist schreibgeschuetzt."); return; }
			if (!skipsConfirmations() && !MessageDialog.openConfirm(shell, "Vorschlag uebernehmen?",
					"Den rechten Text in den offenen Eclipse-Editor uebernehmen? Das speichert oder aktiviert den ABAP-Quelltext nicht in SAP.")) return;
			// The confirmation dialog runs its own event loop, during which the editor can still
			// be edited, so hash and editability are checked once more.
			if (!baseHash.equals(sha256(currentDocument.get())) || !latest.text.isEditable()) {
				MessageDialog.openWarning(shell, "Uebernahme nicht moeglich", "Der Ziel-Editor hat sich waehrend der Bestaetigung geaendert. Bitte neu lesen.");
				return;
			}
			try {
				// Replaces the whole document with the right-hand text, including any edits made
				// in the window, and does not save it.
				currentDocument.replace(0, currentDocument.getLength(), proposed.getText());
				shell.close();
				latest.part.getSite().getPage().activate(latest.part);
			} catch (BadLocationException error) {
				MessageDialog.openError(shell, "Uebernahme fehlgeschlagen", error.getMessage());
			}
		});
		Button close = new Button(shell, SWT.PUSH);
		close.setText("Verwerfen / Schliessen");
		close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		close.addListener(SWT.Selection, event -> shell.close());
		shell.setSize(1100, 700);
		shell.open();
		try { shell.forceActive(); } catch (RuntimeException ignored) {}
		// This status reaches the server even if the user later discards the window.
		return "displayed";
	}

	/**
	 * Writes without any dialog but still requires the same editor id, an unchanged base hash and
	 * an editable editor. The result is only a buffer change.
	 */
	private String applyProposalDirect(String editorId, String baseHash, String suggestion) {
		if (!active || Display.getDefault().isDisposed()) return "session_stopped";
		// Checked at apply time, so turning direct mode off after the proposal arrived still
		// blocks it.
		if (!directApply) return "direct_apply_disabled";
		Editor target = null;
		for (Editor editor : openEditors()) if (editor.id.equals(editorId)) { target = editor; break; }
		if (target == null) return "editor_closed";
		IDocument document = target.text.getDocumentProvider().getDocument(target.part.getEditorInput());
		if (document == null || !baseHash.equals(sha256(document.get()))) return "editor_changed";
		if (!target.text.isEditable()) return "editor_read_only";
		try {
			document.replace(0, document.getLength(), suggestion);
			return "applied_to_buffer";
		} catch (BadLocationException error) {
			return "ui_error";
		}
	}

	/**
	 * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters, which matches the base
	 * hash pattern that proposals must send. Every Java platform must provide SHA-256, so the
	 * catch is not expected to fire.
	 */
	private static String sha256(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception error) { throw new IllegalStateException(error); }
	}

	/**
	 * Makes the title marks match the current flags, and does so idempotently, so it can be called
	 * from any path any number of times.
	 */
	private void updateTitles() {
		if (Display.getDefault().isDisposed()) return;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			if (window.getShell() == null || window.getShell().isDisposed()) continue;
			String title = window.getShell().getText();
			// Marks are stripped in reverse order of appending. A title ending in the read mark
			// and then the fast mark loses the fast mark first and then the read mark, leaving the
			// base title.
			if (title.endsWith(DIRECT_MARK)) title = title.substring(0, title.length() - DIRECT_MARK.length());
			if (title.endsWith(FAST_MARK)) title = title.substring(0, title.length() - FAST_MARK.length());
			if (title.endsWith(TITLE_MARK)) title = title.substring(0, title.length() - TITLE_MARK.length());
			// The read mark comes first, followed by the optional fast and direct marks, and
			// nothing is appended when the session is inactive.
			title += active ? TITLE_MARK + (skipConfirmations ? FAST_MARK : "")
					+ (directApply ? DIRECT_MARK : "") : "";
			// setText is called only on a real change, which avoids needless title updates on
			// every poll.
			if (!window.getShell().getText().equals(title)) window.getShell().setText(title);
		}
	}

	/**
	 * Loads at most once per run, and pair() fills the same fields directly. Throws when secure
	 * storage has no device from an earlier pairing.
	 */
	private void loadDevice() throws Exception {
		if (deviceId != null && devicePrivate != null) return;
		ISecurePreferences node = SecurePreferencesFactory.getDefault().node("com.teltelio.eclipse.hello/bridge");
		deviceId = node.get("deviceId", null);
		String encodedPrivate = node.get("devicePrivate", null);
		if (deviceId == null || encodedPrivate == null) throw new IllegalStateException("Bitte zuerst Geraet koppeln.");
		devicePrivate = KeyFactory.getInstance("Ed25519")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encodedPrivate)));
	}

	/**
	 * serverPublic is the guard, so if the pin check fails the next call loads both keys again.
	 */
	private void loadPinnedKeys() throws Exception {
		if (serverPublic != null) return;
		String recipient = resource("/keys/bridge-recipient.pub");
		recipientPublic = PinnedRecipientKey.fromPem(recipient, RECIPIENT_PIN);
		String signing = resource("/keys/bridge-signing.pub");
		// The MIME decoder ignores the line breaks left inside the PEM body once the header and
		// footer are removed.
		byte[] spki = Base64.getMimeDecoder().decode(signing
				.replace("-----BEGIN PUBLIC KEY-----", "")
				.replace("-----END PUBLIC KEY-----", ""));
		// Hashes the DER SPKI bytes rather than the PEM text, so line wrapping does not affect the
		// pin.
		String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(spki));
		if (!fingerprint.equals(SERVER_PIN)) throw new SecurityException("Server signing key pin mismatch");
		serverPublic = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
	}

	/**
	 * Reads a key file from the bundle classpath as US-ASCII, which is enough for PEM text.
	 */
	private String resource(String path) throws Exception {
		try (InputStream input = BridgeClient.class.getResourceAsStream(path)) {
			if (input == null) throw new IllegalStateException("Missing bridge key");
			return new String(input.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	/**
	 * When signedDevice is set, the request carries the device id, a millisecond timestamp and a
	 * Base64url signature without padding. Every response, signed request or not, must pass the
	 * freshness and server signature checks or an exception is thrown.
	 */
	private HttpResponse<String> send(String method, String action, String body, String signedDevice, PrivateKey privateKey)
			throws Exception {
		// The signed path is /device/ followed by the action, while the request itself goes to
		// BASE with the action as a query value.
		String path = "/device/" + action;
		byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
		// Each call, including a poll, gives up after 8 seconds overall.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + action)).timeout(Duration.ofSeconds(8));
		if (signedDevice != null) {
			// Device signature over method, path, timestamp and body hash
			String timestamp = String.valueOf(System.currentTimeMillis());
			String bodyHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bodyBytes));
			String canonical = method + "\n" + path + "\n" + timestamp + "\n" + bodyHash;
			Signature signer = Signature.getInstance("Ed25519");
			signer.initSign(privateKey);
			signer.update(canonical.getBytes(StandardCharsets.UTF_8));
			builder.header("X-OJE-Device", signedDevice)
					.header("X-OJE-Timestamp", timestamp)
					.header("X-OJE-Signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign()));
		}
		// Only GET is sent with no body, and every other method sends the UTF-8 bytes.
		builder.method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofByteArray(bodyBytes));
		HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// A response missing either header makes orElseThrow fail the call.
		String serverTime = response.headers().firstValue("X-OJE-Time").orElseThrow();
		String serverSignature = response.headers().firstValue("X-OJE-Server-Signature").orElseThrow();
		// The server clock may differ from the local clock by at most 30,000 ms. A response
		// stamped 31 seconds away is refused as stale.
		if (!serverTime.matches("[0-9]{13}") || Math.abs(System.currentTimeMillis() - Long.parseLong(serverTime)) > 30000) {
			throw new SecurityException("Stale bridge response");
		}
		// The server signs its timestamp and the hash of the response body with the pinned key
		byte[] responseDigest = MessageDigest.getInstance("SHA-256")
				.digest(response.body().getBytes(StandardCharsets.UTF_8));
		String responseCanonical = serverTime + "\n" + HexFormat.of().formatHex(responseDigest);
		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(serverPublic);
		verifier.update(responseCanonical.getBytes(StandardCharsets.UTF_8));
		if (!verifier.verify(Base64.getUrlDecoder().decode(serverSignature))) {
			throw new SecurityException("Invalid bridge signature");
		}
		return response;
	}

	private static String quote(String value) {
		StringBuilder output = new StringBuilder("\"");
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			switch (character) {
				case '"' -> output.append("\\\"");
				case '\\' -> output.append("\\\\");
				case '\n' -> output.append("\\n");
				case '\r' -> output.append("\\r");
				case '\t' -> output.append("\\t");
				default -> {
					if (character < 0x20) output.append(String.format("\\u%04x", (int) character));
					else output.append(character);
				}
			}
		}
		return output.append('"').toString();
	}

	/**
	 * Every failure reply has this shape, with the reason as a fixed machine-readable string.
	 */
	private static String error(String requestId, String reason) {
		return "{\"requestId\":" + quote(requestId) + ",\"kind\":\"error\",\"error\":"
				+ quote(reason) + "}";
	}
}
