// Runs the page's own script with a fake androidAppProxy that records its calls.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const vm = require('vm');

const html = fs.readFileSync(__dirname + '/../../main/assets/index.html', 'utf8');
const script = html.match(/<script>([\s\S]*)<\/script>/)[1];

function page(items) {
    const calls = [];
    const answers = {
        getSetting: () => '/mnt/usb',
        getAllDownloads: () => JSON.stringify({body: items}),
        getAllDownloadFolders: () => JSON.stringify({body: [{title: '/mnt/usb'}, {title: '/mnt/sd'}]}),
        videoGetCurrentTime: () => 65,
        videoGetDuration: () => 600
    };
    const elements = {};
    const context = {
        document: {getElementById: (id) => elements[id] || (elements[id] = {style: {}})},
        androidAppProxy: new Proxy({}, {
            get: (target, name) => (...args) => {
                calls.push([name, ...args]);
                return answers[name] && answers[name](...args);
            }
        })
    };
    vm.runInNewContext(script, context);
    return {
        calls, elements,
        key: (key) => vm.runInContext('controller.key_down(' + key + ')', context),
        event: (name) => context.controller.player_event(name)
    };
}

test('keys move the selection and ENTER plays the selected item', () => {
    const p = page([{title: 'one', size: '1 B', url: '/mnt/usb/one.mp4'}, {title: 'two', size: '2 B', url: '/mnt/usb/two.mp4'}]);
    assert.match(p.elements.list.innerHTML, /class="selected">one/);
    p.key('KEY_DOWN');
    p.key('KEY_DOWN');
    assert.match(p.elements.list.innerHTML, /class="selected">two/);
    p.key('KEY_ENTER');
    assert.deepStrictEqual(p.calls.slice(-2), [['showLoader'], ['videoPlay', '/mnt/usb/two.mp4']]);
    assert.strictEqual(p.elements.list.style.display, 'none');
});

test('LEFT and RIGHT step through the folders and save the choice', () => {
    const p = page([]);
    p.key('KEY_RIGHT');
    assert.deepStrictEqual(p.calls.slice(-2), [['setSetting', 'download_folder', '/mnt/sd'], ['getAllDownloads', '/mnt/sd']]);
    p.key('KEY_RIGHT');
    assert.deepStrictEqual(p.calls.slice(-1), [['getAllDownloads', '/mnt/usb']]);
});

test('while playing the remote pauses, skips and RETURN stops', () => {
    const p = page([{title: 'one', size: '1 B', url: '/mnt/usb/one.mp4'}]);
    p.key('KEY_ENTER');
    p.event('oncanplay');
    p.event('ontimeupdate');
    assert.deepStrictEqual(p.calls.slice(-3), [['hideLoader'], ['videoGetCurrentTime'], ['videoGetDuration']]);
    assert.strictEqual(p.elements.time.innerHTML, '1:05 / 10:00');
    p.key('KEY_ENTER');
    p.key('KEY_LEFT');
    p.key('KEY_RETURN');
    assert.deepStrictEqual(p.calls.slice(-3), [['videoPause'], ['videoSkip', -10], ['videoStop']]);
    assert.strictEqual(p.elements.list.style.display, '');
    p.key('KEY_RETURN');
    assert.deepStrictEqual(p.calls.slice(-1), [['close']]);
});

test('the end of the video stops it and shows the list again', () => {
    const p = page([{title: 'one', size: '1 B', url: '/mnt/usb/one.mp4'}]);
    p.key('KEY_ENTER');
    p.event('onended');
    assert.deepStrictEqual(p.calls.slice(-1), [['videoStop']]);
    assert.strictEqual(p.elements.list.style.display, '');
});
