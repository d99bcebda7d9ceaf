import { LitElement, html } from 'lit';

/**
 * A heart with the number of likes; filled when liked. A click toggles the like and the count
 * in the browser. Renders into its light DOM so the global line-awesome and like-button styles
 * apply.
 */
export class LikeButton extends LitElement {
  static properties = {
    liked: { type: Boolean, reflect: true },
    likesCount: { type: Number },
  };

  declare liked: boolean;
  declare likesCount: number;

  constructor() {
    super();
    this.liked = false;
    this.likesCount = 0;
    this.addEventListener('click', () => {
      this.likesCount += this.liked ? -1 : 1;
      this.liked = !this.liked;
    });
  }

  createRenderRoot() {
    return this;
  }

  render() {
    return html`<i class="${this.liked ? 'las' : 'lar'} la-heart"></i><span class="likes-count">${this.likesCount}</span>`;
  }
}

customElements.define('like-button', LikeButton);
