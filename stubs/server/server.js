// Stand-in for the app's backend (the socket.io service that Connection talks to, hard-coded there
// as https://backend.service.example). A socket.io 4 server written from the events the app emits
// and listens for: handshake, heartbeat, random pairing for text/video chats with the app's
// filters, relay of chat messages and WebRTC signalling, likes that make matches, match threads,
// profile, authentication, location, push token and reports. Every event carries one JSON object.
// State lives in memory and, when DATA names a file, is saved there and loaded at start.
//
// Settings (environment): PORT (default 3000; it listens on 127.0.0.1), DATA (JSON file to keep
// users, matches and reports in), REJECT (a handshake error code: 1 maintenance, 2 update needed,
// other = generic rejection) with REJECT_MESSAGE (its text), ADS=0 (turn the ad settings off),
// ICE_SERVERS (JSON array of {url, username?, credential?} for video chats).
'use strict';

const http = require('http');
const fs = require('fs');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = parseInt(process.env.PORT || '3000', 10);
const DATA = process.env.DATA || '';
const REJECT = process.env.REJECT ? parseInt(process.env.REJECT, 10) : null;
const REJECT_MESSAGE = process.env.REJECT_MESSAGE || '';
const ADS = process.env.ADS !== '0';
const ICE_SERVERS = process.env.ICE_SERVERS ? JSON.parse(process.env.ICE_SERVERS)
	: [{ url: 'stun:stun.l.google.com:19302' }];

// Kept state: users by userIdentifier, matches by id, reports.
let db = { users: {}, matches: {}, reports: [], nextMatchId: 1 };
if (DATA && fs.existsSync(DATA)) {
	db = Object.assign(db, JSON.parse(fs.readFileSync(DATA, 'utf8')));
}
let saveTimer = null;
function save() {
	if (!DATA || saveTimer) return;
	saveTimer = setTimeout(() => {
		saveTimer = null;
		fs.writeFileSync(DATA, JSON.stringify(db));
	}, 200);
}

// Live state: sessions by sessionIdentifier (kept after a disconnect so that a reconnect with the
// same id resumes it), and the sessions waiting for a partner, oldest first.
const sessions = new Map();
const queue = [];

const newId = () => crypto.randomBytes(12).toString('hex');
const now = () => new Date().toISOString();
const log = (event, fields) => console.log(event + ' ' + Object.entries(fields)
	.map(([k, v]) => k + '=' + (typeof v === 'object' ? JSON.stringify(v) : v)).join(' '));

function online() {
	return [...sessions.values()].filter((s) => s.socket);
}

function sessionsOfUser(userId) {
	return online().filter((s) => s.userId === userId);
}

function statistics() {
	const list = online();
	const avatars = [];
	for (const s of list) {
		const avatar = db.users[s.userId].profile.avatar;
		if (avatar && !avatars.includes(avatar)) avatars.push(avatar);
	}
	return { sessionsCount: list.length, avatars: avatars.slice(0, 10) };
}

let lastCount = -1;
function broadcastStatistics() {
	const stats = statistics();
	if (stats.sessionsCount === lastCount) return;
	lastCount = stats.sessionsCount;
	for (const s of online()) s.socket.emit('discoverStatistics', stats);
	log('discoverStatistics', { sessionsCount: stats.sessionsCount, to: 'all' });
}

// Age in whole years from the profile's birth date (month 1-12), or null when not given.
function ageOf(profile) {
	if (!profile.birthYear || !profile.birthMonth || !profile.birthDay) return null;
	const t = new Date();
	let age = t.getFullYear() - profile.birthYear;
	if (t.getMonth() + 1 < profile.birthMonth
		|| (t.getMonth() + 1 === profile.birthMonth && t.getDate() < profile.birthDay)) age--;
	return age;
}

// Great-circle distance in km between two users' last locations, or null when one is unknown.
function distanceKm(a, b) {
	if (!a.location || !b.location) return null;
	const rad = (d) => d * Math.PI / 180;
	const dLat = rad(b.location.latitude - a.location.latitude);
	const dLon = rad(b.location.longitude - a.location.longitude);
	const h = Math.sin(dLat / 2) ** 2 + Math.cos(rad(a.location.latitude))
		* Math.cos(rad(b.location.latitude)) * Math.sin(dLon / 2) ** 2;
	return 2 * 6371 * Math.asin(Math.sqrt(h));
}

// Whether a search filter lets the other user through (unknown age, country or distance pass,
// except that a list of forced countries needs a known country).
function accepts(filter, other, distance) {
	const age = ageOf(other.profile);
	if (age !== null && filter.ages.min > 0 && age < filter.ages.min) return false;
	if (age !== null && filter.ages.max > 0 && age > filter.ages.max) return false;
	const country = other.countryCode;
	if (filter.forceCountries.length > 0 && !filter.forceCountries.includes(country)) return false;
	if (country && filter.blockCountries.includes(country)) return false;
	if (filter.distance > 0 && distance !== null && distance > filter.distance) return false;
	return true;
}

function matchBetween(userA, userB) {
	return Object.values(db.matches).find((m) => m.users.includes(userA) && m.users.includes(userB));
}

// The partner as chatStart shows it; the position is rounded to about a kilometre.
function partnerInfo(user) {
	const info = { gender: user.profile.gender || 'unknown', level: user.isAuthenticated ? 'member' : 'guest' };
	const age = ageOf(user.profile);
	if (age !== null) info.age = age;
	if (user.profile.firstName) info.firstName = user.profile.firstName;
	if (user.profile.avatar) info.avatar = user.profile.avatar;
	const geo = {};
	if (user.countryCode) geo.countryCode = user.countryCode;
	if (user.location) {
		geo.latitude = Math.round(user.location.latitude * 100) / 100;
		geo.longitude = Math.round(user.location.longitude * 100) / 100;
	}
	if (Object.keys(geo).length > 0) info.geo = geo;
	return info;
}

function tryPair(s) {
	const user = db.users[s.userId];
	for (const q of queue) {
		if (q === s || q.userId === s.userId) continue;
		const other = db.users[q.userId];
		const type = q.search.chatTypes.find((t) => s.search.chatTypes.includes(t));
		if (!type) continue;
		const distance = distanceKm(user, other);
		if (!accepts(s.search, other, distance) || !accepts(q.search, user, distance)) continue;

		queue.splice(queue.indexOf(q), 1);
		const chat = { type, likes: new Set() };
		const canSendLike = !matchBetween(s.userId, q.userId);
		const km = distance === null ? -1 : Math.round(distance);
		for (const [me, partner, them] of [[s, q, other], [q, s, user]]) {
			me.search = null;
			me.partner = partner;
			me.chat = chat;
			const start = {
				type, canSendLike,
				distance: km,
				partner: partnerInfo(them),
			};
			if (type === 'video') {
				start.iceServers = ICE_SERVERS;
				start.shouldInitiate = me === q; // the one who waited longer sends the offer
			}
			me.socket.emit('chatStart', start);
		}
		log('chatStart', { type, a: q.publicId, b: s.publicId, distance: km });
		return true;
	}
	return false;
}

function unqueue(s) {
	const i = queue.indexOf(s);
	if (i >= 0) queue.splice(i, 1);
	s.search = null;
}

// Ends the session's chat and tells the partner with a chatStop.
function endChat(s, stop) {
	const p = s.partner;
	if (!p) return;
	s.partner = p.partner = null;
	s.chat = p.chat = null;
	if (p.socket) p.socket.emit('chatStop', stop);
	log('chatStop', { to: p.publicId, from: s.publicId });
}

// The match as one of its users sees it; messages after afterId only.
function matchView(m, userId, afterId, isNew) {
	const pid = m.users.indexOf(userId) + 1;
	const participants = {};
	m.users.forEach((u, i) => {
		const user = db.users[u];
		const other = db.users[m.users[1 - i]];
		const profile = { gender: user.profile.gender || 'unknown' };
		const age = ageOf(user.profile);
		if (age !== null) profile.age = age;
		if (user.profile.firstName) profile.firstName = user.profile.firstName;
		if (user.profile.avatar) profile.avatar = user.profile.avatar;
		const geo = {};
		if (user.countryCode) geo.countryCode = user.countryCode;
		const distance = u === userId ? null : distanceKm(user, other);
		if (distance !== null) geo.distance = Math.round(distance);
		profile.geo = geo;
		participants[String(i + 1)] = { profile };
	});
	return {
		id: m.id, isNew, participantId: pid, start: m.start, lastUpdate: m.lastUpdate, participants,
		messages: m.messages.filter((msg) => msg.id > afterId).map((msg) => messageView(msg, pid)),
	};
}

const messageView = (msg, pid) => ({
	id: msg.id, senderId: msg.senderId, text: msg.text, created: msg.created, read: msg.senderId === pid,
});

// Sends a match in full to every online session of a user, marked new the first time.
function sendMatch(m, userId) {
	const isNew = !m.delivered.includes(userId);
	if (isNew) m.delivered.push(userId);
	for (const s of sessionsOfUser(userId)) s.socket.emit('matches', { matches: [matchView(m, userId, 0, isNew)] });
}

const io = new Server(http.createServer().listen(PORT, '127.0.0.1', () => {
	console.log('listening on 127.0.0.1:' + PORT + (DATA ? ' data=' + DATA : ''));
}), { serveClient: false });

io.on('connection', (socket) => {
	let s = null; // this socket's session, once handshaken
	const on = (event, handler) => socket.on(event, (data) => {
		if (event !== 'handshake' && !s) {
			log(event, { ignored: 'no handshake' });
			return;
		}
		handler(data && typeof data === 'object' ? data : {});
	});

	on('handshake', (d) => {
		if (REJECT !== null) {
			const reply = { error: REJECT };
			if (REJECT_MESSAGE) reply.errorMessage = REJECT_MESSAGE;
			socket.emit('handshake', reply);
			log('handshake', { rejected: REJECT });
			return;
		}
		// A user id is made for a new user; one the app already holds is kept, and taken over when
		// this server does not know it yet.
		let userId = typeof d.userIdentifier === 'string' ? d.userIdentifier : '';
		const isNew = !userId;
		if (isNew) userId = newId();
		if (!db.users[userId]) {
			db.users[userId] = { id: userId, created: now(), profile: {}, isAuthenticated: false };
		}
		const user = db.users[userId];
		const locale = /^[a-z]+_([A-Z]{2})/.exec(d.platformLocale || '');
		if (locale) user.countryCode = locale[1];
		user.platform = { name: d.platform, version: d.platformVersionName, details: d.platformDetails };

		// A reconnect names its earlier session: it is taken up again when it is this user's. (A
		// second handshake on one connection lets its first session go.)
		if (s) {
			unqueue(s);
			endChat(s, {});
			s.socket = null;
		}
		const old = sessions.get(d.sessionIdentifier);
		const resumed = !!old && old.userId === userId && !old.socket;
		if (resumed) {
			s = old;
		} else {
			s = { id: newId(), publicId: newId(), userId, partner: null, chat: null, search: null };
			sessions.set(s.id, s);
		}
		s.socket = socket;
		save();

		const reply = {
			sessionIdentifier: s.id,
			sessionPublicIdentifier: s.publicId,
			userIdentifier: userId,
			profile: Object.assign({}, user.profile, { isAuthenticated: user.isAuthenticated }),
			statistics: { onlineSessions: online().length },
			ads: {
				searchInterstitial: { enabled: ADS, male: 3, female: 3, unknown: 8 },
				chatFooterBanner: { enabled: ADS },
			},
			service: {
				discover: {
					premiumFilters: [], hiddenFilters: [], blockedFilters: [],
					alwaysAllowCountryFilters: [], defaultCountryFilters: [],
				},
			},
		};
		if (user.location) reply.geo = { latitude: user.location.latitude, longitude: user.location.longitude };
		s.reply = reply;
		socket.emit('handshake', reply);
		log('handshake', { user: userId, new: isNew, session: s.publicId, resumed });

		const count = lastCount;
		broadcastStatistics();
		if (count === lastCount) socket.emit('discoverStatistics', statistics());
	});

	on('heartbeat', () => {
		socket.emit('heartbeat', { statistics: { onlineSessions: online().length } });
		log('heartbeat', { session: s.publicId });
	});

	on('discoverSearch', (d) => {
		endChat(s, {});
		unqueue(s);
		const strings = (a) => (Array.isArray(a) ? a.filter((x) => typeof x === 'string') : []);
		const ages = d.ages || {};
		s.search = {
			chatTypes: strings(d.chatTypes),
			distance: Number(d.distance) || 0,
			ages: { min: Number(ages.min) || 0, max: Number(ages.max) || 0 },
			forceCountries: strings(d.forceCountries).map((c) => c.toUpperCase()),
			blockCountries: strings(d.blockCountries).map((c) => c.toUpperCase()),
		};
		socket.emit('discoverSearchUpdate', { queued: true });
		log('discoverSearch', { session: s.publicId, filter: s.search });
		if (!tryPair(s)) queue.push(s);
	});

	on('chatMessage', (d) => {
		if (!s.partner || typeof d.message !== 'string') return;
		s.partner.socket.emit('chatMessage', { session: { publicIdentifier: s.publicId }, message: d.message });
		log('chatMessage', { from: s.publicId, to: s.partner.publicId, length: d.message.length });
	});

	on('chatRTC', (d) => {
		const p = s.partner;
		const target = d.targetPublicIdentifier;
		if (!p || !d.rtcData || (target && target !== p.publicId)) {
			log('chatRTC', { from: s.publicId, dropped: true });
			return;
		}
		p.socket.emit('chatRTC', { session: { publicIdentifier: s.publicId }, rtcData: d.rtcData });
		log('chatRTC', { from: s.publicId, to: p.publicId, type: d.rtcData.type });
	});

	on('chatLike', () => {
		const p = s.partner;
		if (!p) return;
		s.chat.likes.add(s.userId);
		p.socket.emit('alert', { displayType: 0, messageCode: 2 });
		log('chatLike', { from: s.publicId, to: p.publicId });
		if (!s.chat.likes.has(p.userId) || matchBetween(s.userId, p.userId)) return;
		const m = {
			id: db.nextMatchId++, users: [p.userId, s.userId], start: now(), lastUpdate: now(),
			lastMessageId: 0, messages: [], delivered: [],
		};
		db.matches[m.id] = m;
		save();
		sendMatch(m, p.userId);
		sendMatch(m, s.userId);
		log('matches', { match: m.id, users: m.users, isNew: true });
	});

	on('stop', () => {
		unqueue(s);
		endChat(s, {});
		log('stop', { session: s.publicId });
	});

	on('chatReport', (d) => {
		const p = s.partner;
		db.reports.push({
			time: now(), userId: s.userId, reportedUserId: p ? p.userId : null,
			reasonCode: d.reasonCode, screenshot: typeof d.screenshot === 'string' ? d.screenshot : null,
		});
		save();
		log('chatReport', {
			user: s.userId, reported: p ? p.userId : 'none', reason: d.reasonCode,
			screenshot: typeof d.screenshot === 'string' ? d.screenshot.length + ' chars' : 'none',
		});
	});

	on('getMatches', (d) => {
		const known = d.currentMatches && typeof d.currentMatches === 'object' ? d.currentMatches : {};
		const list = [];
		for (const m of Object.values(db.matches)) {
			if (!m.users.includes(s.userId)) continue;
			const k = known[String(m.id)];
			const isNew = !m.delivered.includes(s.userId);
			if (isNew) m.delivered.push(s.userId);
			if (!k) {
				list.push(matchView(m, s.userId, 0, isNew));
			} else if ((Number(k.lastMessageId) || 0) < m.lastMessageId || k.lastUpdate !== m.lastUpdate) {
				list.push(matchView(m, s.userId, Number(k.lastMessageId) || 0, false));
			}
		}
		// Matches the app holds that are gone here are removed there.
		for (const id of Object.keys(known)) {
			const m = db.matches[id];
			if (!m || !m.users.includes(s.userId)) list.push({ id: Number(id), isRemoved: true });
		}
		save();
		socket.emit('matches', { matches: list });
		log('getMatches', { user: s.userId, known: Object.keys(known).length, sent: list.length });
	});

	on('matchMessage', (d) => {
		const m = db.matches[d.matchId];
		if (!m || !m.users.includes(s.userId) || typeof d.text !== 'string' || !d.text) {
			log('matchMessage', { user: s.userId, match: d.matchId, dropped: true });
			return;
		}
		const msg = { id: ++m.lastMessageId, senderId: m.users.indexOf(s.userId) + 1, text: d.text, created: now() };
		m.messages.push(msg);
		m.lastUpdate = msg.created;
		save();
		for (const u of m.users) {
			if (!m.delivered.includes(u)) {
				sendMatch(m, u);
				continue;
			}
			const pid = m.users.indexOf(u) + 1;
			for (const o of sessionsOfUser(u)) {
				o.socket.emit('matchMessages', { matches: [{ id: m.id, messages: [messageView(msg, pid)] }] });
			}
		}
		log('matchMessage', { user: s.userId, match: m.id, message: msg.id });
	});

	on('matchRemove', (d) => {
		const m = db.matches[d.matchId];
		if (!m || !m.users.includes(s.userId)) return;
		delete db.matches[m.id];
		save();
		for (const u of m.users) {
			for (const o of sessionsOfUser(u)) o.socket.emit('matchRemove', { matchId: m.id, isRemoved: true });
		}
		log('matchRemove', { user: s.userId, match: m.id });
	});

	on('updateProfile', (d) => {
		const p = d.profile || {};
		const user = db.users[s.userId];
		if (['male', 'female', 'unknown'].includes(p.gender)) user.profile.gender = p.gender;
		for (const k of ['birthDay', 'birthMonth', 'birthYear']) {
			if (Number.isInteger(p[k])) user.profile[k] = p[k];
		}
		save();
		log('updateProfile', { user: s.userId, profile: user.profile });
	});

	on('userAuthenticate', (d) => {
		const user = db.users[s.userId];
		if (d.facebookLogOut) {
			user.isAuthenticated = false;
			delete user.facebookAccessToken;
		} else if (typeof d.facebookAccessToken === 'string' && d.facebookAccessToken) {
			user.isAuthenticated = true;
			user.facebookAccessToken = d.facebookAccessToken;
		}
		save();
		log('userAuthenticate', { user: s.userId, authenticated: user.isAuthenticated });
		// The app reads isAuthenticated and the profile only from a handshake, so a sign-in gets a
		// fresh one (after a log-out the app reconnects by itself).
		if (user.isAuthenticated) {
			s.reply.profile = Object.assign({}, user.profile, { isAuthenticated: true });
			socket.emit('handshake', s.reply);
		}
	});

	on('locationUpdate', (d) => {
		if (typeof d.latitude !== 'number' || typeof d.longitude !== 'number') return;
		db.users[s.userId].location = { latitude: d.latitude, longitude: d.longitude, provider: d.provider, time: now() };
		save();
		log('locationUpdate', { user: s.userId, latitude: d.latitude, longitude: d.longitude, provider: d.provider });
	});

	on('userFCMToken', (d) => {
		if (typeof d.token !== 'string') return;
		db.users[s.userId].fcmToken = d.token;
		save();
		log('userFCMToken', { user: s.userId });
	});

	socket.on('disconnect', (reason) => {
		if (!s) return;
		unqueue(s);
		endChat(s, {});
		const gone = s;
		gone.socket = null;
		// Kept ten minutes for a reconnect to resume it.
		setTimeout(() => { if (!gone.socket) sessions.delete(gone.id); }, 600000).unref();
		log('disconnect', { session: gone.publicId, reason });
		broadcastStatistics();
	});
});

process.on('SIGINT', () => process.exit(0));
process.on('SIGTERM', () => process.exit(0));
process.on('exit', () => {
	if (DATA) fs.writeFileSync(DATA, JSON.stringify(db));
});
