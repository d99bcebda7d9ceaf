// <webcam-component>, the element of WebcamComponent: a preview of the user's camera. Capturing puts
// the current frame into `value` as a PNG data URL and fires `value-changed`, which Flow listens to
// in order to send the value to the server.
class WebcamComponent extends HTMLElement {
  constructor() {
    super();
    this.attachShadow({ mode: 'open' }).innerHTML = `
      <style>
        :host { display: inline-flex; flex-direction: column; align-items: flex-start; gap: 0.5em; outline: none; }
        :host([hidden]) { display: none; }
        :host(:focus-visible) video { outline: 2px solid var(--lumo-primary-color, #1676f3); }
        video { background: #000; object-fit: cover; }
        button[hidden] { display: none; }
      </style>
      <video part="preview" autoplay playsinline muted></video>
      <button part="capture" type="button">Capture</button>`;
    this._video = this.shadowRoot.querySelector('video');
    this._button = this.shadowRoot.querySelector('button');
    this._button.addEventListener('click', () => this.capture());
    this._value = null;
    this._width = 640;
    this._height = 480;
  }

  get value() {
    return this._value;
  }

  set value(value) {
    this._value = value;
  }

  get width() {
    return this._width;
  }

  set width(width) {
    this._width = width;
    this._video.width = width;
  }

  get height() {
    return this._height;
  }

  set height(height) {
    this._height = height;
    this._video.height = height;
  }

  get controls() {
    return !this._button.hidden;
  }

  set controls(controls) {
    this._button.hidden = !controls;
  }

  connectedCallback() {
    // Properties the server set before this element was defined shadow the accessors: pass them on.
    ['value', 'width', 'height', 'controls'].forEach((name) => {
      if (Object.prototype.hasOwnProperty.call(this, name)) {
        const value = this[name];
        delete this[name];
        this[name] = value;
      }
    });
    this.width = this._width;
    this.height = this._height;
    if (!this.hasAttribute('tabindex')) {
      this.tabIndex = 0;
    }
    this._start();
  }

  disconnectedCallback() {
    this._stop();
  }

  async _start() {
    if (this._stream || this._starting || !navigator.mediaDevices) {
      return;
    }
    this._starting = true;
    try {
      const stream = await navigator.mediaDevices.getUserMedia({
        video: { width: this._width, height: this._height },
        audio: false
      });
      if (this.isConnected) {
        this._stream = stream;
        this._video.srcObject = stream;
      } else {
        stream.getTracks().forEach((track) => track.stop());
      }
    } catch (e) {
      console.warn('webcam-component: no camera available', e);
    } finally {
      this._starting = false;
    }
  }

  _stop() {
    if (this._stream) {
      this._stream.getTracks().forEach((track) => track.stop());
      this._stream = null;
      this._video.srcObject = null;
    }
  }

  /** Takes a picture of the preview into `value`; returns it, or null without a camera. */
  capture() {
    if (!this._stream) {
      return null;
    }
    const canvas = document.createElement('canvas');
    canvas.width = this._width;
    canvas.height = this._height;
    canvas.getContext('2d').drawImage(this._video, 0, 0, canvas.width, canvas.height);
    this.value = canvas.toDataURL('image/png');
    this.dispatchEvent(new CustomEvent('value-changed', { detail: { value: this.value } }));
    return this.value;
  }
}

customElements.define('webcam-component', WebcamComponent);
