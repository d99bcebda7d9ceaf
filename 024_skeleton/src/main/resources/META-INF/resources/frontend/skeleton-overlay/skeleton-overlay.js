// <skeleton-overlay>, the element of SkeletonOverlay. Appended inside a container, it covers the
// container and draws a placeholder bone over each of the container's other elements. Attributes:
//   depth       "leaves" (default): a bone per innermost element; "children": one per direct child
//   animation   "shimmer" (default), "pulse" or "none"
//   text-lines  "true" (default): elements holding text get a bar per line of their text
// An element with [skeleton-leaf] is one bone for its whole box; an element with [skeleton-ignore]
// gets none and stays visible, with its subtree, above the cover.

const globalStyle = document.createElement('style');
globalStyle.textContent = `
  :where(:has(> skeleton-overlay) [skeleton-ignore]) { position: relative; z-index: 2; }
`;

class SkeletonOverlay extends HTMLElement {
  static get observedAttributes() {
    return ['depth', 'animation', 'text-lines'];
  }

  constructor() {
    super();
    this.attachShadow({ mode: 'open' }).innerHTML = `
      <style>
        :host {
          position: absolute;
          inset: 0;
          z-index: 1;
          display: block;
          overflow: hidden;
          cursor: progress;
          background: var(--skeleton-overlay-background, var(--lumo-base-color, #fff));
        }
        .bone {
          position: absolute;
          border-radius: var(--skeleton-overlay-bone-radius, var(--lumo-border-radius-s, 4px));
          background-color: var(--skeleton-overlay-bone-color, var(--lumo-contrast-10pct, #e8eaed));
        }
        :host(:not([animation])) .bone,
        :host([animation='shimmer']) .bone {
          background-image: linear-gradient(90deg, transparent 33%, rgba(255, 255, 255, 0.55) 50%, transparent 67%);
          background-size: 300% 100%;
          animation: shimmer 1.4s linear infinite;
        }
        :host([animation='pulse']) .bone {
          animation: pulse 1.5s ease-in-out infinite;
        }
        @keyframes shimmer {
          from { background-position: 100% 0; }
          to { background-position: 0 0; }
        }
        @keyframes pulse {
          50% { opacity: 0.4; }
        }
      </style>
      <div id="bones"></div>`;
    this._bones = this.shadowRoot.getElementById('bones');
    this._resizeObserver = new ResizeObserver(() => this._scheduleRender());
    this._mutationObserver = new MutationObserver(() => this._scheduleRender());
  }

  connectedCallback() {
    if (!globalStyle.isConnected) {
      document.head.appendChild(globalStyle);
    }
    const parent = this.parentElement;
    if (!parent) {
      return;
    }
    // The cover is positioned against its container.
    if (getComputedStyle(parent).position === 'static') {
      this._coveredParent = parent;
      this._parentPosition = parent.style.position;
      parent.style.position = 'relative';
    }
    this._resizeObserver.observe(parent);
    this._mutationObserver.observe(parent, { childList: true, subtree: true, characterData: true });
    this._scheduleRender();
  }

  disconnectedCallback() {
    this._resizeObserver.disconnect();
    this._mutationObserver.disconnect();
    cancelAnimationFrame(this._frame);
    if (this._coveredParent) {
      this._coveredParent.style.position = this._parentPosition;
      this._coveredParent = null;
    }
  }

  attributeChangedCallback() {
    this._scheduleRender();
  }

  _scheduleRender() {
    cancelAnimationFrame(this._frame);
    this._frame = requestAnimationFrame(() => this._render());
  }

  _render() {
    this._bones.replaceChildren();
    const parent = this.parentElement;
    if (!this.isConnected || !parent) {
      return;
    }
    const deep = this.getAttribute('depth') !== 'children';
    const textLines = this.getAttribute('text-lines') !== 'false';
    const leaves = [];
    for (const child of parent.children) {
      this._collect(child, deep, leaves);
    }
    const origin = this.getBoundingClientRect();
    for (const element of leaves) {
      const lines = textLines && !element.hasAttribute('skeleton-leaf') && !element.localName.includes('-')
        ? textLineRects(element)
        : [];
      if (lines.length) {
        lines.forEach((line) => this._addBone(origin, line, 0.6));
      } else {
        this._addBone(origin, element.getBoundingClientRect(), 1);
      }
    }
  }

  _collect(element, deep, leaves) {
    if (element === this || element.hasAttribute('skeleton-ignore')) {
      return;
    }
    const children = Array.from(element.children);
    if (!deep || element.hasAttribute('skeleton-leaf') || children.length === 0 || hasOwnText(element)) {
      leaves.push(element);
    } else {
      children.forEach((child) => this._collect(child, true, leaves));
    }
  }

  // Adds a bone over `rect` (viewport coordinates); `fill` is the share of its height it covers.
  _addBone(origin, rect, fill) {
    if (rect.width <= 0 || rect.height <= 0) {
      return;
    }
    const height = rect.height * fill;
    const bone = document.createElement('div');
    bone.className = 'bone';
    bone.style.left = `${rect.left - origin.left}px`;
    bone.style.top = `${rect.top - origin.top + (rect.height - height) / 2}px`;
    bone.style.width = `${rect.width}px`;
    bone.style.height = `${height}px`;
    this._bones.appendChild(bone);
  }
}

function hasOwnText(element) {
  return Array.from(element.childNodes).some((node) => node.nodeType === Node.TEXT_NODE && node.textContent.trim());
}

// One rectangle per line box of the element's text.
function textLineRects(element) {
  const rects = [];
  const walker = document.createTreeWalker(element, NodeFilter.SHOW_TEXT);
  const range = document.createRange();
  for (let node = walker.nextNode(); node; node = walker.nextNode()) {
    if (node.textContent.trim()) {
      range.selectNodeContents(node);
      rects.push(...range.getClientRects());
    }
  }
  return rects;
}

customElements.define('skeleton-overlay', SkeletonOverlay);
