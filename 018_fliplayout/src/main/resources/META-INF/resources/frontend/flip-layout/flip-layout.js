import { LitElement, css, html } from 'lit';

const ROTATIONS = { right: 'rotateY(180deg)', left: 'rotateY(-180deg)', down: 'rotateX(-180deg)', up: 'rotateX(180deg)' };

/**
 * A card showing the "front" slot, or the "back" slot when flipped. A click flips it and
 * dispatches "flipped-changed" so the server sees the new state. The direction (right, left,
 * down, up) sets the way it turns; the themes "fast" and "slow" its speed.
 */
class FlipLayout extends LitElement {
  static properties = {
    flipped: { type: Boolean, reflect: true },
    direction: { type: String, reflect: true },
  };

  static styles = css`
    :host { display: block; position: relative; perspective: 1000px; --flip-duration: 0.6s; }
    :host([theme~='fast']) { --flip-duration: 0.2s; }
    :host([theme~='slow']) { --flip-duration: 1.2s; }
    .card { position: relative; width: 100%; height: 100%; transform-style: preserve-3d; transition: transform var(--flip-duration); }
    .side { backface-visibility: hidden; width: 100%; height: 100%; }
    .back { position: absolute; inset: 0; }
  `;

  constructor() {
    super();
    this.flipped = false;
    this.direction = 'right';
    this.addEventListener('click', () => {
      this.flipped = !this.flipped;
      this.dispatchEvent(new CustomEvent('flipped-changed', { detail: { value: this.flipped } }));
    });
  }

  render() {
    const rotation = ROTATIONS[this.direction] || ROTATIONS.right;
    return html`
      <div class="card" style="transform: ${this.flipped ? rotation : 'none'}">
        <div class="side front"><slot name="front"></slot></div>
        <div class="side back" style="transform: ${rotation}"><slot name="back"></slot></div>
      </div>`;
  }
}

customElements.define('flip-layout', FlipLayout);
