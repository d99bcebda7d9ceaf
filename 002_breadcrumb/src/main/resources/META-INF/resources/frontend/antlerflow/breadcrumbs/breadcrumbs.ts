import { LitElement, css, html } from 'lit';

/**
 * Breadcrumb trail. Lays out its <af-breadcrumb> children with the separator between them and,
 * with autoCollapse, shows only the head and tail items and an ellipsis for the middle once the
 * trail has more than minVisibleItems and more than headVisibleCount + tailVisibleCount items.
 * The ellipsis shows the whole trail.
 */
export class AfBreadcrumbs extends LitElement {
  static properties = {
    autoCollapse: { type: Boolean },
    separator: { type: String },
    headVisibleCount: { type: Number },
    tailVisibleCount: { type: Number },
    minVisibleItems: { type: Number },
    expanded: { state: true },
  };

  static styles = css`
    :host { display: block; }
    ol { display: flex; flex-wrap: wrap; align-items: center; gap: 0.5em; margin: 0; padding: 0; list-style: none; }
    .separator { opacity: 0.6; }
    button { font: inherit; border: none; background: none; padding: 0; cursor: pointer; color: inherit; }
  `;

  declare autoCollapse: boolean;
  declare separator: string;
  declare headVisibleCount: number;
  declare tailVisibleCount: number;
  declare minVisibleItems: number;
  declare expanded: boolean;

  private observer = new MutationObserver(() => this.requestUpdate());

  constructor() {
    super();
    this.autoCollapse = true;
    this.separator = '/';
    this.headVisibleCount = 1;
    this.tailVisibleCount = 1;
    this.minVisibleItems = 2;
    this.expanded = false;
  }

  connectedCallback() {
    super.connectedCallback();
    this.observer.observe(this, { childList: true });
  }

  disconnectedCallback() {
    this.observer.disconnect();
    super.disconnectedCallback();
  }

  /** Indexes of the items to show, -1 standing for the ellipsis. */
  private visibleIndexes(count: number): number[] {
    const all = [...Array(count).keys()];
    const head = this.headVisibleCount;
    const tail = this.tailVisibleCount;
    if (!this.autoCollapse || this.expanded || count <= this.minVisibleItems || count <= head + tail) {
      return all;
    }
    return [...all.slice(0, head), -1, ...all.slice(count - tail)];
  }

  render() {
    const items = [...this.children].filter((child) => child.localName === 'af-breadcrumb');
    // Each item goes into its own named slot; items of the collapsed middle get no slot.
    items.forEach((item, i) => item.setAttribute('slot', `item-${i}`));
    return html`<nav aria-label="Breadcrumb"><ol>
      ${this.visibleIndexes(items.length).map((index, position) => html`
        ${position > 0 ? html`<li class="separator" aria-hidden="true">${this.separator}</li>` : ''}
        <li>${index < 0
          ? html`<button type="button" title="Show all" @click=${() => (this.expanded = true)}>…</button>`
          : html`<slot name="item-${index}"></slot>`}</li>`)}
    </ol></nav>`;
  }
}

customElements.define('af-breadcrumbs', AfBreadcrumbs);
